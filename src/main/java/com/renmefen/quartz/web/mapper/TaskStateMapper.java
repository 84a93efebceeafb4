/*
 * MyBatis mapper for task run states, driven by parameter maps. It lists states and parent-task
 * states, updates a state chosen by its current state or by id, inserts a state, and lists states
 * with their tasks for one task-flow id.
 */
package com.renmefen.quartz.web.mapper;

import com.renmefen.quartz.web.model.Task;
import com.renmefen.quartz.web.model.TaskState;

import java.util.List;
import java.util.Map;

import tk.mybatis.mapper.common.Mapper;

public interface TaskStateMapper extends Mapper<Task> {
	public List<TaskState> queryTaskStateList(Map<String, Object> params);

	public List<TaskState> queryParentTaskStateList(Map<String, Object> params);

	public int updateTaskStateByState(Map<String, Object> params);

	public int updateTaskStateById(Map<String, Object> params);

	public int insertTaskState(Map<String, Object> params);

	public List<TaskState> queryTaskStateAndTaskList(String taskFlowId);

}
