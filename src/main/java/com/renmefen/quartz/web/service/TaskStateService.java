/*
 * Wraps the task-state mapper. It pages state rows, lists parent task states, updates a state row
 * by id or together with an original state, and inserts a new not-started batch row. Each method
 * builds a parameter map from its arguments and returns the mapper's result unchanged.
 */
package com.renmefen.quartz.web.service;

import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.renmefen.quartz.web.mapper.TaskStateMapper;
import com.renmefen.quartz.web.model.Constant;
import com.renmefen.quartz.web.model.TaskState;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * 
 * taskstate表相关操作service
 *
 */
@Service("qrtztaskstateservice")
public class TaskStateService {

	@Resource
	private TaskStateMapper taskStateMapper;
	
	@Resource(name="qrtztaskservice")
	private TaskService taskService;
	
	/**
	 * 分页查询taskstate
	 * @param params
	 * @return
	 */
	public PageInfo<TaskState> getTaskStateList(Map<String,Object> params) {
		
		//MyBatis物理分页（PageHelper）：拦截紧随其后的select查询，在sql后面加上limit,offset
		PageHelper.startPage(params);
		
		//查询
		List<TaskState> taskStateList = taskStateMapper.queryTaskStateList(params);
		
		//用PageInfo对结果进行包装
		return new PageInfo<TaskState>(taskStateList);
	}
	
	/**
	 * 查询父任务作业状态
	 * @param params
	 * @return
	 */
	public List<TaskState> getTaskStateParentList(Map<String,Object> params) {
		
		// Passes params straight through with no paging, unlike getTaskStateList, so every
		// matching row is returned.
		return taskStateMapper.queryParentTaskStateList(params);
	}
	
	/**
	 * 更新作业状态
	 * @param taskStateId
	 * @param oristate
	 * @param state
	 * @param workerIp
	 * @return
	 */
	public int updateTaskStateByState(String taskStateId, Integer oristate, Integer state, String workerIp) {
		
		// oristate and the new state travel under separate keys. The returned count tells the
		// caller how many rows the mapper changed.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("pkid", taskStateId);
		params.put("oristate", oristate);
		params.put("state", state);
		params.put("workerIp", workerIp);
		
		return taskStateMapper.updateTaskStateByState(params);
	}
	
	/**
	 * 根据id更新作业状态
	 * @param taskState
	 * @return
	 */
	public int updateTaskStateById(TaskState taskState) {
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("pkid", taskState.getPkid());
		params.put("state", taskState.getState());
		params.put("stateDesc", taskState.getStateDesc());
		params.put("workerIp", taskState.getWorkerIp());
		
		// Start and stop times are put only when set, so a null time leaves its key out of the
		// map. Both are formatted to the second.
		Date startTime = taskState.getStartTime();
		if (startTime != null) {
			params.put("startTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(startTime));
		}
		
		Date stopTime = taskState.getStopTime();
		if (stopTime != null) {
			params.put("stopTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(stopTime));
		}
		
		return taskStateMapper.updateTaskStateById(params);
	}

	/**
	 * 增加新批次作业
	 * @param taskState
	 * @return
	 */
	public int addTaskState(TaskState taskState) {
		
		// The state is always set to not started, whatever taskState holds. copyDate is today's
		// date, while triggerTime comes from the argument, so both the task and the trigger time
		// must be non-null.
		Map<String, Object> params = new HashMap<String, Object>();
		
		//设置id
		params.put("pkid", UUID.randomUUID().toString());
		
		//设置任务id
		params.put("taskId", taskState.getTask().getPkid());
		
		//设置任务状态：未开始
		params.put("state", Constant.TASK_STATE_NOT_RUNNING);
		
		//设置批次号
		params.put("batchNum", taskState.getBatchNum());
		
		//设置批次时间
		params.put("copyDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		
		//设置触发时间
		params.put("triggerTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(taskState.getTriggerTime()));
		
		//设置执行机器ip
		params.put("workerIp", taskState.getWorkerIp());
		
		//设置描述
		params.put("stateDesc", taskState.getStateDesc());
		
		return taskStateMapper.insertTaskState(params);
	}
}
