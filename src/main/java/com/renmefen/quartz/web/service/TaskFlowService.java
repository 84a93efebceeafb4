/*
 * Service layer for task flows over TaskFlowMapper. Writes check required text first, and
 * saveTaskFlow assigns id, copy flag and creation time itself. getUnCopyTaskFlowList splits a
 * yyyy-MM-dd date into day, business weekday, month and year for the not-yet-copied query, and
 * updateTaskFlowCopyFlag sends the prior and new copy flag together. addRealTimeTaskFlow seeds a
 * fixed built-in flow once, found through getTaskFlowByPkId.
 */
package com.renmefen.quartz.web.service;

import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.renmefen.common.utils.StringUtil;
import com.renmefen.quartz.web.mapper.TaskFlowMapper;
import com.renmefen.quartz.web.model.Constant;
import com.renmefen.quartz.web.model.TaskFlow;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service("qrtztaskflowservice")
public class TaskFlowService {

	/**
	 * Fixed id of the built-in real-time flow; TaskGroupService.REALTIME_TASK_GROUP_ID holds the
	 * same string.
	 */
	public static final String REALTIME_TASK_FLOW_ID = "3ac25617-18df-4079-a7c6-a30fef2bc164";

	@Resource
	private TaskFlowMapper taskFlowMapper;

	public PageInfo<TaskFlow> queryTaskFlowByPage(Map<String, Object> params) {

		// PageHelper reads page settings from params and applies them to the next query only, so
		// nothing may run between these two lines.
		PageHelper.startPage(params);
		List<TaskFlow> list = this.taskFlowMapper.queryTaskFlowList(params);

		return new PageInfo<TaskFlow>(list);
	}

	public List<TaskFlow> getUnCopyTaskFlowList(String copyDate) throws ParseException {

		// 星期转换：系统-1代表星期天，2代表星期一，3代表星期二，4代表星期三，5代表星期四，6代表星期五，7代表星期六
		// 业务-1代表星期一，2代表星期二，3代表星期三，4代表星期四，5代表星期五，6代表星期六,7代表星期天
		Calendar nowDate = Calendar.getInstance();
		nowDate.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(copyDate));
		int day = nowDate.get(Calendar.DAY_OF_MONTH);
		// Calendar numbers Sunday 1 through Saturday 7; subtracting one and turning 0 into 7 gives
		// Monday 1 through Sunday 7.
		int week = nowDate.get(Calendar.DAY_OF_WEEK) - 1;
		week = week == 0 ? 7 : week;
		// Calendar months start at 0, so +1 gives 1 to 12.
		int month = nowDate.get(Calendar.MONTH) + 1;
		int year = nowDate.get(Calendar.YEAR);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("copyDate", copyDate);
		params.put("day", day);
		params.put("week", week);
		params.put("month", month);
		params.put("year", year);
		return this.taskFlowMapper.queryNotCopyTaskFlowList(params);
	}

	/**
	 * A missing name or trigger throws before anything is written; any pkid already on the flow is
	 * overwritten by a fresh UUID.
	 */
	public int saveTaskFlow(TaskFlow taskFlow) {
		if (StringUtil.isEmpty(taskFlow.getFlowName()) || (StringUtil.isEmpty(taskFlow.getFlowTrigger()))) {
			throw new RuntimeException("作业流程：流程名或触发配置不能为空");
		}

		taskFlow.setPkid(UUID.randomUUID().toString());
		taskFlow.setFlowCopyFlag(Constant.TASK_FLOW_COPY_FLAG_NOT_COPYING);
		taskFlow.setCreateDate(new Date());
		return this.taskFlowMapper.saveTaskFlow(taskFlow);
	}

	public int updateTaskFlow(TaskFlow taskFlow) {
		if (StringUtil.isEmpty(taskFlow.getPkid()) || StringUtil.isEmpty(taskFlow.getFlowName())
				|| (StringUtil.isEmpty(taskFlow.getFlowTrigger()))) {
			throw new RuntimeException("作业流程：流程id或流程名或触发配置不能为空");
		}
		return this.taskFlowMapper.updateTaskFlow(taskFlow);
	}

	/**
	 * oriCopyFlag carries the caller's prior flag value alongside the new copyFlag; the result is
	 * the mapper's affected-row count.
	 */
	public int updateTaskFlowCopyFlag(String taskFlowId, int oriCopyFlag, int copyFlag) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("pkid", taskFlowId);
		params.put("oriCopyFlag", oriCopyFlag);
		params.put("copyFlag", copyFlag);
		return this.taskFlowMapper.updateTaskFlowCopyFlag(params);
	}

	public int deleteTaskFlowByPkId(String taskFlowId) {
		return this.taskFlowMapper.deleteTaskFlowByPkId(taskFlowId);
	}

	public TaskFlow getTaskFlowByPkId(String taskFlowId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("pkid", taskFlowId);
		List<TaskFlow> taskFlows = this.taskFlowMapper.queryTaskFlowList(params);
		// Returns null when no row matches and also when more than one does.
		if((taskFlows != null) && (taskFlows.size() == 1)){
			return taskFlows.get(0);
		}
		return null;
	}

	public void addRealTimeTaskFlow() {
		// 实时作业流程不存在就新增预置的实时作业流程
		TaskFlow taskFlow = this.getTaskFlowByPkId(REALTIME_TASK_FLOW_ID);
		if (taskFlow == null) {
			TaskFlow rtTaskFlow = new TaskFlow();
			rtTaskFlow.setPkid(REALTIME_TASK_FLOW_ID);
			rtTaskFlow.setFlowName("实时执行作业流程");
			rtTaskFlow.setFlowDesc("系统内置实时执行作业流程，非定时作业流程。");
			// Created already flagged as copied, with the "{real_time}" trigger; a later call
			// finds the row and writes nothing.
			rtTaskFlow.setFlowCopyFlag(Constant.TASK_FLOW_COPY_FLAG_COPYING);
			rtTaskFlow.setFlowTrigger("{real_time}");
			rtTaskFlow.setCreateDate(new Date());
			this.taskFlowMapper.saveTaskFlow(rtTaskFlow);
		}
	}
}
