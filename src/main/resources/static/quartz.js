// 各页面共用的请求、显示与分页函数

// 作业列表与作业状态查询的条件需两次URL编码
function enc2(value) {
    return encodeURIComponent(encodeURIComponent(value));
}

function text(value) {
    return value == null ? '' : String(value).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/"/g, '&quot;');
}

function fmt(date) {
    return date ? new Date(date).toLocaleString() : '';
}

function getJson(url) {
    return fetch(url).then(function (response) {
        return response.json();
    });
}

// 以表单方式提交，失败时抛出服务端的错误信息
function post(url, data) {
    return fetch(url, {method: 'POST', body: new URLSearchParams(data)}).then(function (response) {
        return response.text().then(function (body) {
            var result = body;
            try {
                result = JSON.parse(body);
            } catch (e) {
                // 作业状态的停止与重启返回的不是JSON
            }
            if (!response.ok || result.success === false) {
                throw new Error(result.message || '操作失败');
            }
            return result;
        });
    });
}

// 打开只接受POST的页面
function postTo(url, data) {
    var form = document.createElement('form');
    form.method = 'post';
    form.action = url;
    Object.keys(data).forEach(function (key) {
        var input = document.createElement('input');
        input.type = 'hidden';
        input.name = key;
        input.value = data[key];
        form.appendChild(input);
    });
    document.body.appendChild(form);
    form.submit();
}

// 保存表单后回到列表页
function saveForm(form, url, back) {
    form.onsubmit = function (event) {
        event.preventDefault();
        post(url, new FormData(form)).then(function () {
            location.href = back;
        }).catch(function (error) {
            alert(error.message);
        });
    };
}

function remove(url, pkid, reload) {
    if (confirm('确定删除？')) {
        post(url, {pkid: pkid}).then(reload).catch(function (error) {
            alert(error.message);
        });
    }
}

// 填充下拉框，selected 为当前值
function fillSelect(select, list, valueKey, textKey, selected) {
    list.forEach(function (item) {
        select.add(new Option(item[textKey], item[valueKey], false, item[valueKey] === selected));
    });
}

// 分页列表：url(pageNum) 给出查询地址，row(item) 给出一行的单元格；页面有 #filter #rows #prev #page #next
function listPage(url, row) {
    var pageNum = 1;
    var pages = 1;
    function load() {
        getJson(url(pageNum)).then(function (page) {
            pages = Math.max(page.pages, 1);
            document.getElementById('rows').innerHTML = page.list.map(function (item) {
                return '<tr>' + row(item) + '</tr>';
            }).join('');
            document.getElementById('page').textContent = '第 ' + pageNum + ' / ' + pages + ' 页，共 ' + page.total + ' 条';
        });
    }
    document.getElementById('prev').onclick = function () {
        if (pageNum > 1) {
            pageNum--;
            load();
        }
    };
    document.getElementById('next').onclick = function () {
        if (pageNum < pages) {
            pageNum++;
            load();
        }
    };
    document.getElementById('filter').onsubmit = function (event) {
        event.preventDefault();
        pageNum = 1;
        load();
    };
    load();
    return load;
}
