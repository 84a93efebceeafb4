/*
 * MyBatis mapper for tasks: list, insert from a parameter map, lookup, update and delete by pkid,
 * plus deleting and adding rows of the task-tree mapping.
 */
package com.renmefen.quartz.web.mapper;

import com.renmefen.quartz.web.model.Task;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface TaskMapper extends Mapper<Task> {

	public List<Task> queryTaskList(Map<String, Object> params);

	public int saveTask(Map<String, Object> params);

	public int deleteTaskByPkid(String taskId);

	public Task selectTaskByPkid(String pkid);

	public int updateTaskByPkId(Task newTask);

	public int deleteTaskTreeMapping(String childTaskId);

	public int addTaskTreeMapping(@Param("taskTreeMappingList") List<Map<String, String>> taskTreeMappingList);
	
	
	
}
