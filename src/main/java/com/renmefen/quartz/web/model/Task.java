/*
 * Serializable model of one job: id, name, parent id, type, processor, JSON parameter text,
 * description and validity dates. Fields marked @Transient hold related objects (parents, group,
 * flow) that are set in memory, not stored as columns. Helper setters fill the group from a bare
 * id and the dates from text, and getTaskParamMap turns the parameter text into a map.
 */
package com.renmefen.quartz.web.model;

import com.google.gson.Gson;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Transient;

/**
 * 作业
 */
public class Task implements Serializable {
	private static final long	serialVersionUID	= 1L;
	private String				pkid;
	private String				taskName;
	private String				parentTaskId;
	@Transient
	private List<Task>			parentTask;				// 父作业列表
	@Transient
	private TaskGroup			taskGroup;
	@Transient
	private TaskFlow			taskFlow;
	private String				taskParam;				// 参数 json格式
	private int					taskType;				// 作业类型：0-Java类算法作业，1-shell脚本作业
	private String				taskProcessor;			// 处理器：如果是类算法就是类名(全名)，如果是shell脚本作业，就是shell脚本路径
	private String				taskDesc;
	private Date				createDate;

	private Date				beginDate;					// 数据有效期开始时间
	private Date				endDate;					// 数据有效期结束时间

	public String getPkid() {
		return pkid;
	}

	public void setPkid(String pkid) {
		this.pkid = pkid;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getParentTaskId() {
		return parentTaskId;
	}

	public void setParentTaskId(String parentTaskId) {
		this.parentTaskId = parentTaskId;
	}

	public List<Task> getParentTask() {
		return parentTask;
	}

	public void setParentTask(List<Task> parentTask) {
		this.parentTask = parentTask;
	}

	public TaskGroup getTaskGroup() {
		return taskGroup;
	}

	public void setTaskGroup(TaskGroup taskGroup) {
		this.taskGroup = taskGroup;
	}

	/**
	 * Replaces any existing group with a new TaskGroup whose only set value is this id, so
	 * getTaskGroup then carries the id but no name or other group data.
	 */
	public void setTaskGroupPkid(String taskGroupId) {
		TaskGroup taskGroup = new TaskGroup();
		taskGroup.setPkid(taskGroupId);
		this.taskGroup = taskGroup;
	}

	public String getTaskParam() {
		return taskParam;
	}

	public void setTaskParam(String taskParam) {
		this.taskParam = taskParam;
	}

	public int getTaskType() {
		return taskType;
	}

	public void setTaskType(int taskType) {
		this.taskType = taskType;
	}

	public String getTaskProcessor() {
		return taskProcessor;
	}

	public void setTaskProcessor(String taskProcessor) {
		this.taskProcessor = taskProcessor;
	}

	public TaskFlow getTaskFlow() {
		return taskFlow;
	}

	public void setTaskFlow(TaskFlow taskFlow) {
		this.taskFlow = taskFlow;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public String getTaskDesc() {
		return taskDesc;
	}

	public void setTaskDesc(String taskDesc) {
		this.taskDesc = taskDesc;
	}

	public Date getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(Date beginDate) {
		this.beginDate = beginDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * Creates the list on first use; a parent added twice appears twice.
	 */
	public void addParentTask(Task parentTask) {
		if (this.parentTask == null) {
			this.parentTask = new ArrayList<Task>();
		}
		this.parentTask.add(parentTask);
	}

	/**
	 * Null, empty or "{}" text returns an empty mutable map without calling Gson. Otherwise Gson
	 * fills a raw Map, so despite the declared type a value such as 42 comes back as a Double, not
	 * a String. Malformed JSON yields a map holding only an "error" entry with a usage hint
	 * instead of throwing.
	 */
	public Map<String, String> getTaskParamMap() {
		Map<String, String> map = new HashMap<String, String>();
		if ((taskParam == null) || (taskParam.equals("")) || (taskParam.equals("{}"))) {
			return map;
		}
		try {
			map = new Gson().fromJson(taskParam, Map.class);
		}
		catch (Exception e) {
			map.put("error", "参数异常，请设置json类型参数，如:{reportDate:'201903', organId:'xxx'}");
		}
		return map;
	}

	/**
	 * With pattern yy-MM-dd a two-digit year is placed in the century around the current date,
	 * while a four-digit year is read literally; unparseable text throws ParseException and leaves
	 * beginDate unchanged.
	 */
	public void setBeginDateStr(String beginDateStr) throws ParseException {
		this.beginDate = new SimpleDateFormat("yy-MM-dd").parse(beginDateStr);
	}

	public void setEndDateStr(String endDateStr) throws ParseException {
		this.endDate = new SimpleDateFormat("yy-MM-dd").parse(endDateStr);
	}

}
