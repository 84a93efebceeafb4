/*
 * Serializable bean for one task's state within one batch. It holds the numeric state, batch
 * number, trigger, start and stop times, the worker's IP and a description. There are getters and
 * setters only, with no checks.
 */
package com.renmefen.quartz.web.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 作业状态：每个作业每个批次一条
 */
public class TaskState implements Serializable {
	private static final long	serialVersionUID	= 1L;
	private String				pkid;
	/**
	 * Holds the Task object itself, whereas the task_state table that the tests write stores only
	 * a task_id string.
	 */
	private Task				task;
	/**
	 * Primitive int, so a newly built state reads as zero until it is set.
	 */
	private int					state;					// 作业状态：Constant.TASK_STATE_*
	private String				batchNum;				// 批次号
	private Date				triggerTime;			// 触发时间
	private Date				startTime;
	private Date				stopTime;
	private String				workerIp;				// 执行机器ip
	private String				stateDesc;

	public String getPkid() {
		return pkid;
	}

	public void setPkid(String pkid) {
		this.pkid = pkid;
	}

	public Task getTask() {
		return task;
	}

	public void setTask(Task task) {
		this.task = task;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getBatchNum() {
		return batchNum;
	}

	public void setBatchNum(String batchNum) {
		this.batchNum = batchNum;
	}

	public Date getTriggerTime() {
		return triggerTime;
	}

	public void setTriggerTime(Date triggerTime) {
		this.triggerTime = triggerTime;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getStopTime() {
		return stopTime;
	}

	public void setStopTime(Date stopTime) {
		this.stopTime = stopTime;
	}

	public String getWorkerIp() {
		return workerIp;
	}

	public void setWorkerIp(String workerIp) {
		this.workerIp = workerIp;
	}

	public String getStateDesc() {
		return stateDesc;
	}

	public void setStateDesc(String stateDesc) {
		this.stateDesc = stateDesc;
	}

}
