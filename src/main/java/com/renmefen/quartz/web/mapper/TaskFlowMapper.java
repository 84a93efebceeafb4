/*
 * MyBatis mapper that TaskFlowService uses for task flows. It runs a parameter-map list query,
 * which also serves paging and lookup by pkid, plus insert, update and delete by pkid, and it
 * queries and updates the copy flag.
 */
package com.renmefen.quartz.web.mapper;

import com.renmefen.quartz.web.model.TaskFlow;
import com.renmefen.quartz.web.model.TaskGroup;

import java.util.List;
import java.util.Map;

import tk.mybatis.mapper.common.Mapper;

public interface TaskFlowMapper extends Mapper<TaskGroup> {
	public List<TaskFlow> queryTaskFlowList(Map<String,Object> params);

	public int saveTaskFlow(TaskFlow taskFlow);
	
	public int deleteTaskFlowByPkId(String pkid);

	public int updateTaskFlow(TaskFlow taskFlow);

	public List<TaskFlow> queryNotCopyTaskFlowList(Map<String,Object> params);

	public int updateTaskFlowCopyFlag(Map<String,Object> params);
	
}
