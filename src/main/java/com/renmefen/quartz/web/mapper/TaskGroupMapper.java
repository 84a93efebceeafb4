/*
 * MyBatis mapper behind TaskGroupService for task groups: a parameter-map list query that the
 * service pages, lookup by pkid, insert, update and delete by pkid.
 */
package com.renmefen.quartz.web.mapper;

import com.renmefen.quartz.web.model.TaskGroup;

import java.util.List;
import java.util.Map;

import tk.mybatis.mapper.common.Mapper;

public interface TaskGroupMapper extends Mapper<TaskGroup> {
	public List<TaskGroup> queryTaskGroupList(Map<String,Object> params);

	public int saveTaskGroup(TaskGroup taskGroup);

	public int deleteTaskGroupByPkId(String pkId);

	public TaskGroup selectByPkId(String pkid);

	public int updateTaskGroup(TaskGroup taskGroup);
	
}
