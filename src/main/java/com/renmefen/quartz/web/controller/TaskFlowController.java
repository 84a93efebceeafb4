/*
 * Backs the task-flow screens. One route renders the list page, and a paged JSON list reads
 * through TaskFlowService. Save, update and delete forward the bound TaskFlow or pkid to the same
 * service and report success only on a positive row count. The show route picks an add, edit or
 * list template from the path mode, and it loads the flow into the model only for edit.
 */
package com.renmefen.quartz.web.controller;

import com.github.pagehelper.PageInfo;
import com.renmefen.common.base.Result;
import com.renmefen.quartz.web.model.TaskFlow;
import com.renmefen.quartz.web.service.TaskFlowService;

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
 * 任务流
 */
@Controller
public class TaskFlowController {

	@Autowired
	private TaskFlowService taskFlowService;
	
	/**
	 * 任务流
	 * @return
	 * @throws Exception
	 */
    @RequestMapping("/task/flow")
    public String taskFlowList() throws Exception {
        return "schedule/quartz-taskflow-list";
    }

    /**
     * 任务流List
     * @param params
     * @param model
     * @return
     * @throws UnsupportedEncodingException
     */
    @RequestMapping("/task/flowlist")
    @ResponseBody
    public PageInfo<TaskFlow> flowlist(@RequestParam Map<String, Object> params, Model model) throws UnsupportedEncodingException {
        // The cast holds because a Map bound with @RequestParam carries request values as Strings.
        String flowName = (String)params.get("flowName");
        if (flowName != null) {
            // The characters are turned back into ISO-8859-1 bytes and those bytes are decoded as
            // UTF-8. This restores a UTF-8 name that was read as Latin-1: "ä»»" (bytes E4 BB BB)
            // becomes "任". A name that arrived already correctly decoded would not survive this
            // step.
            params.put("flowName", new String(flowName.getBytes("iso-8859-1"), "utf-8"));
        }
        // Missing paging values default to page "1" and a page size of Integer.MAX_VALUE, so a
        // request without them gets every matching flow on one page. Values the client sends pass
        // through unchanged.
        params.put("pageNum", params.get("pageNum") == null ? "1" : params.get("pageNum"));
        params.put("pageSize", params.get("pageSize") == null ? Integer.MAX_VALUE : params.get("pageSize"));

        return taskFlowService.queryTaskFlowByPage(params);
    }
    
    /**
     * 新增任务流
     * @param taskFlow
     * @return
     */
    @RequestMapping(value = "task/taskflowsave", method = RequestMethod.POST)
    @ResponseBody
    public Result save(@ModelAttribute TaskFlow taskFlow) {

        // A positive count means the flow was stored; zero is returned to the page as an error
        // Result.
        int count = taskFlowService.saveTaskFlow(taskFlow);

        if (count > 0) {
            return Result.successResult();
        } else {
            return Result.errorResult();
        }
    }

    /**
     * 修改任务流
     * @param taskFlow
     * @return
     */
    @RequestMapping(value = "task/taskflowupdate", method = RequestMethod.POST)
    @ResponseBody
    public Result update(@ModelAttribute TaskFlow taskFlow) {
        // The same rule applies as in save: only a positive count reports the update as applied.
        int count = taskFlowService.updateTaskFlow(taskFlow);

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
    @RequestMapping(value = "task/{mode}/showtaskflow", method = {RequestMethod.POST, RequestMethod.GET})
    public String layer(String pkid, @PathVariable String mode, Model model) {
        // Any mode other than "add" or "edit" falls back to the list template. Only edit uses the
        // pkid, placing the loaded flow under "taskFlow" for the form.
        if (StringUtils.equals("add", mode)) {
            return "schedule/quartz-taskflow-add";
        } else if (StringUtils.equals("edit", mode)) {
            model.addAttribute("taskFlow", taskFlowService.getTaskFlowByPkId(pkid));
            return "schedule/quartz-taskflow-edit";
        } else {
            return "schedule/quartz-taskflow-list";
        }
    }
    
    /**
     * 删除任务流
     * @param pkid
     * @return
     */
    @RequestMapping(value = "task/taskflowdelete", method = {RequestMethod.POST, RequestMethod.GET})
    @ResponseBody
    public Result del(String pkid) {
        // Deletion accepts GET as well as POST, unlike save and update, and reports zero affected
        // rows as an error.
        int count = taskFlowService.deleteTaskFlowByPkId(pkid);

        if (count > 0) {
            return Result.successResult();
        } else {
            return Result.errorResult();
        }
    }
}
