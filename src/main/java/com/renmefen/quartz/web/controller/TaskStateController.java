/*
 * Serves the job-state list and graph views and the JSON endpoints behind them, all reading
 * through TaskStateService. The graph search turns each state row into a colored node and each
 * parent id listed on its task into an edge, and returns the result as Gson JSON. The list search
 * decodes its filters twice and forwards only the non-blank ones. Stop and restart load the named
 * states, write a new state and description on each, and answer with a map from each pkid to
 * whether one row was updated.
 */
package com.renmefen.quartz.web.controller;

import com.github.pagehelper.PageInfo;
import com.google.gson.Gson;
import com.renmefen.quartz.web.model.Constant;
import com.renmefen.quartz.web.model.TaskState;
import com.renmefen.quartz.web.service.TaskStateService;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 作业状态
 */
@Controller("qrtzTaskStateController")
public class TaskStateController {

    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * 任务状态改变，节点的颜色相应着变化
     */
    static Map<Integer, String> nodeColor = new HashMap<Integer, String>();
    static {
        // 橙色
        nodeColor.put(Constant.TASK_STATE_NOT_RUNNING, "rgb(255,168,7)");
        // 绿色
        nodeColor.put(Constant.TASK_STATE_SUCCESS_FINISHED, "#7BE141");
    }

    /**
     * This prefix is shared by the view names the two page routes return.
     */
    public static final String BASE_URL = "schedule";

    public static String getBaseUrl() {
        return BASE_URL;
    }

    @Autowired
    private TaskStateService taskStateService;

    /**
     * 作业状态列表
     */
    @RequestMapping("/task/taskstate")
    public String taskstate() throws Exception {
        return getBaseUrl() + "/quartz-taskstate-list";
    }

    /**
     * 作业关系图
     */
    @RequestMapping("/task/taskstatemap")
    public String taskstatemap() throws Exception {
        return getBaseUrl() + "/quartz-taskstate-map";
    }

    /**
     * 根据父子节点构造图
     */
    @RequestMapping("/task/taskstatemap/search")
    @ResponseBody
    public String taskstatemapsearch(@RequestParam Map<String, Object> params) throws Exception {
        // Defaults give page "1" of size Integer.MAX_VALUE, so the graph covers every state row
        // unless the caller limits it.
        params.put("pageNum", params.get("pageNum") == null ? "1" : params.get("pageNum"));
        params.put("pageSize", params.get("pageSize") == null ? Integer.MAX_VALUE : params.get("pageSize"));
        List<TaskState> states = taskStateService.getTaskStateList(params).getList();
        // The map is keyed by task pkid, not state pkid, so that a parent task id can be resolved
        // to its state node. If two states share a task, the later one in the list wins.
        Map<String, TaskState> stateByTaskId = new HashMap<String, TaskState>();
        List<Map<String, String>> nodesList = new ArrayList<Map<String, String>>();
        for (int i = 0; i < states.size(); i++) {
            TaskState s = states.get(i);
            Map<String, String> nodeMap = new HashMap<String, String>();
            nodeMap.put("id", s.getPkid());
            nodeMap.put("label", s.getTask().getTaskName());
            // Only the not-running and finished states have colors; any other state code gets null
            // here.
            nodeMap.put("color", nodeColor.get(s.getState()));
            nodesList.add(nodeMap);
            stateByTaskId.put(s.getTask().getPkid(), s);
        }

        List<Map<String, String>> edgesList = new ArrayList<Map<String, String>>();
        // Edges are built in a second pass because a parent may appear after its child in the
        // list, so the map must be complete first.
        for (int i = 0; i < states.size(); i++) {
            TaskState s = states.get(i);
            String parentTaskIds = s.getTask().getParentTaskId();
            // A task with no parents adds no edges, and neither does a parent with no state in
            // the list, such as a deleted parent task.
            if (StringUtils.isNoneBlank(parentTaskIds)) {
                // Only the whole string is trimmed, so ids must be separated by bare commas. "A,B"
                // yields edges from A's state and from B's state to this one, but in "A, B" the
                // second id is " B", which matches no key.
                String[] parentTaskIdArray = parentTaskIds.trim().split(",");
                for (String taskId : parentTaskIdArray) {
                    if (stateByTaskId.get(taskId) == null) {
                        continue;
                    }
                    Map<String, String> edgeMap = new HashMap<String, String>();
                    edgeMap.put("from", stateByTaskId.get(taskId).getPkid());
                    edgeMap.put("to", s.getPkid());
                    edgesList.add(edgeMap);
                }
            }
        }

        Map<String, List<Map<String, String>>> result = new HashMap<String, List<Map<String, String>>>();
        result.put("nodes", nodesList);
        result.put("edges", edgesList);

        // The output has the form {"nodes":[{id,label,color}...],"edges":[{from,to}...]}, with
        // both lists using state pkids as ids.
        return new Gson().toJson(result);
    }

    @RequestMapping(value = "/task/taskstate/search", method = {RequestMethod.GET, RequestMethod.POST})
    @ResponseBody
    public PageInfo<TaskState> search(String taskName, String parentTask, String taskFrequency, String groupId, String pageNum, String pageSize) throws IOException {
        Map<String, Object> params = new HashMap<String, Object>();
        // Each filter is added only when non-blank and is decoded twice, as in the task list. The
        // parent task name goes under the key "parentTaskName".
        if (StringUtils.isNotBlank(taskName)) {
            taskName = URLDecoder.decode(URLDecoder.decode(taskName, "UTF-8"), "UTF-8");
            params.put("taskName", taskName);
        }
        if (StringUtils.isNotBlank(parentTask)) {
            parentTask = URLDecoder.decode(URLDecoder.decode(parentTask, "UTF-8"), "UTF-8");
            params.put("parentTaskName", parentTask);
        }
        if (StringUtils.isNotBlank(taskFrequency)) {
            taskFrequency = URLDecoder.decode(URLDecoder.decode(taskFrequency, "UTF-8"), "UTF-8");
            params.put("taskFrequency", taskFrequency);
        }
        if (StringUtils.isNotBlank(groupId)) {
            groupId = URLDecoder.decode(URLDecoder.decode(groupId, "UTF-8"), "UTF-8");
            params.put("groupId", groupId);
        }

        // Paging values go to the service as received and are null when omitted; unlike the graph
        // search, no defaults are applied here.
        params.put("pageNum", pageNum);
        params.put("pageSize", pageSize);

        return taskStateService.getTaskStateList(params);
    }

    /**
     * 强制停止作业
     */
    @RequestMapping(value = "/task/taskstate/stop", method = {RequestMethod.GET, RequestMethod.POST})
    @ResponseBody
    public String stop(String taskStatePkids) throws IOException {
        // The reply is assembled by hand. For pkids "a,b" where only a updates, it reads "{'a':
        // true,'b': false}". The final replace removes the trailing comma, and an empty result
        // stays "{}".
        StringBuffer result = new StringBuffer("{");
        Map<String, Object> params = new HashMap<String, Object>();
        // The pkids string goes to the query whole, and the paging is widened to one page holding
        // every match.
        params.put("pkids", taskStatePkids);
        params.put("pageNum", 1);
        params.put("pageSize", Integer.MAX_VALUE);
        PageInfo<TaskState> page = taskStateService.getTaskStateList(params);
        for (TaskState state : page.getList()) {
            state.setState(Constant.TASK_STATE_FORCE_STOPPING);
            state.setStateDesc("作业强制停止中...");
            // Each state is written separately, and its entry is true only when the update reports
            // exactly one row.
            result.append("'" + state.getPkid() + "': " + (taskStateService.updateTaskStateById(state) == 1) + ",");
        }
        result.append("}");
        return result.toString().replace(",}", "}");
    }

    /**
     * 重启作业
     */
    @RequestMapping(value = "/task/taskstate/restart", method = {RequestMethod.GET, RequestMethod.POST})
    @ResponseBody
    public String restart(String taskStatePkids) throws IOException {
        StringBuffer result = new StringBuffer("{");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("pkids", taskStatePkids);
        params.put("pageNum", 1);
        params.put("pageSize", Integer.MAX_VALUE);
        PageInfo<TaskState> page = taskStateService.getTaskStateList(params);
        for (TaskState state : page.getList()) {
            // Restart differs from stop only in the state code and description written; the reply
            // is built the same way.
            state.setState(Constant.TASK_STATE_NOT_RUNNING);
            state.setStateDesc("作业重启中,等待被重新调度...");
            result.append("'" + state.getPkid() + "': " + (taskStateService.updateTaskStateById(state) == 1) + ",");
        }
        result.append("}");
        return result.toString().replace(",}", "}");
    }

}
