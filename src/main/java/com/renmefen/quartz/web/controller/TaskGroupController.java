/*
 * Backs the task-group screens. A page route and a paged JSON list read through TaskGroupService,
 * while save, update and delete hand the bound TaskGroup or pkid to the same service. The show
 * route chooses an add, edit or list template by path mode and loads the group only for edit. Each
 * write turns the service's row count into a success or error Result, with success needing a count
 * above zero.
 */
package com.renmefen.quartz.web.controller;

import com.github.pagehelper.PageInfo;
import com.renmefen.common.base.Result;
import com.renmefen.quartz.web.model.TaskGroup;
import com.renmefen.quartz.web.service.TaskGroupService;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 任务组
 */
@Controller
public class TaskGroupController {

	@Autowired
	private TaskGroupService taskGroupService;
	
	/**
	 * 页面跳转
	 * @return
	 * @throws Exception
	 */
    @RequestMapping("/task/taskgroup")
    public String taskGrouplist() throws Exception {
        return "schedule/quartz-taskgroup-list";
    }
    
    /**
     * 任务组分页List
     * @param params
     * @param model
     * @return
     * @throws UnsupportedEncodingException
     */
    @RequestMapping("/task/taskgrouplist")
    @ResponseBody
    public PageInfo<TaskGroup> list(@RequestParam Map<String, Object> params, Model model) throws UnsupportedEncodingException {
    	// The cast relies on @RequestParam map values being Strings.
    	String groupName = (String)params.get("groupName");
    	if (groupName != null) {
            // The group name is re-read as ISO-8859-1 bytes and decoded as UTF-8, so a Chinese
            // name that arrived as Latin-1 characters is restored before it is used as a filter.
            // For example, "ä»»" becomes "任".
            params.put("groupName", new String(groupName.getBytes("iso-8859-1"), "utf-8"));
        }
        // Without paging parameters the query asks for page "1" with a size of Integer.MAX_VALUE,
        // which returns all matching groups in one page.
        params.put("pageNum", params.get("pageNum") == null ? "1" : params.get("pageNum"));
        params.put("pageSize", params.get("pageSize") == null ? Integer.MAX_VALUE : params.get("pageSize"));
    	return taskGroupService.queryTaskGroupByPage(params);
    }

    /**
     * 新增任务组
     * @param taskGroup
     * @return
     */
    @RequestMapping(value = "task/taskGroupSave", method = RequestMethod.POST)
    @ResponseBody
    public Result save(@ModelAttribute TaskGroup taskGroup) {

        // Zero affected rows yields the error Result; only a positive count is success.
        int count = taskGroupService.saveTaskGroup(taskGroup);

        if (count > 0) {
            return Result.successResult();
        } else {
            return Result.errorResult();
        }
    }

    /**
     * 修改任务组
     * @param taskGroup
     * @return
     */
    @RequestMapping(value = "task/taskGroupUpdate", method = RequestMethod.POST)
    @ResponseBody
    public Result update(@ModelAttribute TaskGroup taskGroup) {
        // Success depends only on the returned count being above zero.
        int count = taskGroupService.updateTaskGroup(taskGroup);

        if (count > 0) {
            return Result.successResult();
        } else {
            return Result.errorResult();
        }
    }

    /**
     * 跳转页面
     * @param pkid
     * @param mode
     * @param model
     * @return
     */
    @RequestMapping(value = "task/{mode}/showtaskGroup", method = {RequestMethod.POST, RequestMethod.GET})
    public String layer(String pkid, @PathVariable String mode, Model model) {
        // Modes other than "add" and "edit" render the list page. The edit form receives the group
        // under "taskGroup", looked up by the posted pkid.
        if (StringUtils.equals("add", mode)) {
            return "schedule/quartz-taskgroup-add";
        } else if (StringUtils.equals("edit", mode)) {
            model.addAttribute("taskGroup", taskGroupService.getTaskGroupByPkId(pkid));
            return "schedule/quartz-taskgroup-edit";
        } else {
            return "schedule/quartz-taskgroup-list";
        }
    }
    
    /**
     * 删除任务组
     * @param pkid
     * @return
     */
    @RequestMapping(value = "task/taskGroupdelete", method = {RequestMethod.POST, RequestMethod.GET})
    @ResponseBody
    public Result del(String pkid) {
        // Like the task-flow delete, this route accepts GET and POST and maps a zero count to an
        // error Result.
        int count = taskGroupService.deleteTaskGroupByPkId(pkid);

        if (count > 0) {
            return Result.successResult();
        } else {
            return Result.errorResult();
        }
    }
    
}
