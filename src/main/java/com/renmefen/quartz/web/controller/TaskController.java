/*
 * Serves the task pages and the task JSON endpoints of the scheduler UI. View routes only return
 * template names, except the edit layer, which first loads the task by pkid into the model. The
 * list route decodes its task-name filter twice and then runs a paged query through TaskService.
 * Save, update and delete pass the bound task or pkid to the same service. They report success
 * only when it returns a positive row count.
 */
package com.renmefen.quartz.web.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.github.pagehelper.PageInfo;
import com.renmefen.common.base.Result;
import com.renmefen.quartz.web.model.Task;
import com.renmefen.quartz.web.service.TaskGroupService;
import com.renmefen.quartz.web.service.TaskService;
import com.renmefen.quartz.web.service.TaskStateService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 任务Controller
 */
@Controller("qrtzTaskController")
public class TaskController {

    /**
     * The qualifier selects the TaskService bean registered under the name "qrtztaskservice", so
     * injection does not depend on that bean being the only TaskService in the context.
     */
    @Autowired
    @Qualifier("qrtztaskservice")
    private TaskService taskService;

    @Autowired
    private TaskStateService taskStateService;

    @Autowired
    private TaskGroupService taskGroupService;

    @RequestMapping("/task/list")
    public String taskList() throws Exception {
        return "schedule/quartz-task-list";
    }

    @RequestMapping("/task/parentlist")
    public String parentlist( String taskId, String parentTaskId, Model model) throws Exception {

    	// Both ids reach the view exactly as received, and each is null when the request omits it.
    	model.addAttribute("parentTaskId", parentTaskId);
    	model.addAttribute("taskId", taskId);
        return "schedule/quartz-task-parent-list";
    }

    @RequestMapping("/task/tasklist")
    @ResponseBody
    public Object list(@RequestParam Map<String, Object> params, Model model) throws UnsupportedEncodingException {

        Object taskName = params.get("taskName");
        if (taskName != null) {
            // The value is decoded twice so that a filter the client encoded twice comes back as
            // text: "%25E4%25BB%25BB" becomes "%E4%BB%BB" and then "任". The decoded value replaces
            // the raw one before the map goes to the query.
            taskName = URLDecoder.decode(URLDecoder.decode((String)taskName, "UTF-8"), "UTF-8");
            params.put("taskName", taskName);
        }

        // The result is returned as a fastjson string built from the PageInfo, not as the PageInfo
        // object the other list endpoints return. A task that is also another's parent is written
        // in full each time, not as a $ref.
        PageInfo<Task> page = taskService.queryTaskByPage(params);
        return JSONArray.toJSONString(page, SerializerFeature.DisableCircularReferenceDetect);
    }

    @RequestMapping(value = "task/{mode}/showlayer", method = RequestMethod.POST)
    public String layer(String pkid, @PathVariable String mode, Model model) {
        // The template is chosen by the path mode. Only "edit" needs a pkid and model data; "add"
        // and "otherAddTask" render without data, and any other mode falls back to the list page.
        if (StringUtils.equals("add", mode)) {
            return "schedule/quartz-task-add";
        } else if (StringUtils.equals("edit", mode)) {
            model.addAttribute("task", taskService.findTaskByPkid(pkid));
            return "schedule/quartz-task-edit";
        } else if (StringUtils.equals("otherAddTask", mode)) {
            return "report/task/task";
        } else {
            return "schedule/quartz-task-list";
        }
    }

    /**
     * 新增任务
     *
     * @param task 任务实体
     * @return
     */
    @RequestMapping(value = "task/save", method = RequestMethod.POST)
    @ResponseBody
    public Result save(@ModelAttribute Task task) {
        // Only a count above zero counts as saved, so a service result of zero yields the error
        // Result.
        int count = taskService.saveTask(task);

        if (count > 0) {
            return Result.successResult();
        } else {
            return Result.errorResult();
        }
    }

    /**
     * 修改任务
     *
     * @param task 任务实体
     * @return
     */
    @RequestMapping(value = "task/updateTask", method = RequestMethod.POST)
    @ResponseBody
    public Result update(@ModelAttribute Task task) throws ParseException {
        // Success or error is decided by the row count alone, so no detail from the service
        // reaches the client.
        int count = taskService.updateTask(task);

        if (count > 0) {
            return Result.successResult();
        } else {
            return Result.errorResult();
        }
    }

    /**
     * 删除任务
     *
     * @param pkid 任务主键
     * @return
     */
    @RequestMapping(value = "task/deleteTask", method = RequestMethod.POST)
    @ResponseBody
    public Result del(String pkid) {
        // A delete that affects zero rows is reported as an error, not as a no-op success.
        int count = taskService.deleteTaskByPkid(pkid);

        if (count > 0) {
            return Result.successResult();
        } else {
            return Result.errorResult();
        }
    }

}
