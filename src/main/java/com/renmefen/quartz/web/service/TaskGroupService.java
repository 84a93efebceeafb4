/*
 * Service layer for task groups over TaskGroupMapper. Save and update replace an empty name,
 * description or thread size with "" or 0 and stamp the creation date before writing.
 * addRealTimeTaskGroup inserts a fixed built-in group with 80 threads only when its id is not
 * found.
 */
package com.renmefen.quartz.web.service;

import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.renmefen.common.utils.StringUtil;
import com.renmefen.quartz.web.mapper.TaskGroupMapper;
import com.renmefen.quartz.web.model.TaskGroup;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * 作业组服务
 */
@Service("qrtztaskgroupservice")
public class TaskGroupService {
	
	/**
	 * Same id string as the real-time flow in TaskFlowService.
	 */
	public static final String REALTIME_TASK_GROUP_ID = "3ac25617-18df-4079-a7c6-a30fef2bc164";
	
	@Resource
	private TaskGroupMapper taskGroupMapper;

	public PageInfo<TaskGroup> queryTaskGroupByPage(Map<String,Object> params) {

		// startPage applies only to the next query, so the list query must follow directly.
		PageHelper.startPage(params);
		List<TaskGroup> list = this.taskGroupMapper.queryTaskGroupList(params);

		return new PageInfo<TaskGroup>(list);
	}

	public int saveTaskGroup(TaskGroup taskGroup) {
		// Unlike task flows, a pkid supplied by the caller is kept; a UUID is generated only when
		// it is empty.
		if (StringUtil.isEmpty(taskGroup.getPkid())) {
			taskGroup.setPkid(UUID.randomUUID().toString());
		}
		if (StringUtil.isEmpty(taskGroup.getGroupName())) {
			taskGroup.setGroupName("");
		}
		if (StringUtil.isEmpty(taskGroup.getThreadSize())) {
			taskGroup.setThreadSize(0);
		}
		if (StringUtil.isEmpty(taskGroup.getGroupDesc())) {
			taskGroup.setGroupDesc("");
		}
		taskGroup.setCreateDate(new Date());
		return this.taskGroupMapper.saveTaskGroup(taskGroup);
	}
	
	public void addRealTimeTaskGroup() {
		// 实时作业组不存在就新增预置的实时作业组
		TaskGroup taskGroup = this.taskGroupMapper.selectByPkId(REALTIME_TASK_GROUP_ID);
		if (taskGroup == null) {
			TaskGroup rtTaskGroup = new TaskGroup();
			rtTaskGroup.setPkid(REALTIME_TASK_GROUP_ID);
			rtTaskGroup.setGroupName("实时执行作业组");
			rtTaskGroup.setGroupDesc("系统内置实时执行作业组，非定时作业组。");
			rtTaskGroup.setThreadSize(80);
			rtTaskGroup.setCreateDate(new Date());
			this.taskGroupMapper.saveTaskGroup(rtTaskGroup);
		}
	}
	
	public int updateTaskGroup(TaskGroup taskGroup) {
		if (StringUtil.isEmpty(taskGroup.getGroupName())) {
			taskGroup.setGroupName("");
		}
		if (StringUtil.isEmpty(taskGroup.getThreadSize())) {
			taskGroup.setThreadSize(0);
		}
		if (StringUtil.isEmpty(taskGroup.getGroupDesc())) {
			taskGroup.setGroupDesc("");
		}
		// createDate is reset to now on every update, not only on insert.
		taskGroup.setCreateDate(new Date());
		return this.taskGroupMapper.updateTaskGroup(taskGroup);
	}

	public int deleteTaskGroupByPkId(String pkid) {
		return this.taskGroupMapper.deleteTaskGroupByPkId(pkid);
	}
	
	public TaskGroup getTaskGroupByPkId(String pkid) {
		return this.taskGroupMapper.selectByPkId(pkid);
	}
}
