/*
 * Serializable bean for a task flow row: key, name, a trigger string of seconds-through-year
 * fields, description, frequency, copy flag and creation time. It has getters and setters only,
 * with no checks.
 */
package com.renmefen.quartz.web.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 作业流程：触发配置决定每天各批次的执行时间
 */
public class TaskFlow implements Serializable {
	private static final long	serialVersionUID	= 1L;
	private String				pkid;
	private String				flowName;
	/**
	 * The tests save seven space-separated fields such as "0 0 1 * * ? *".
	 */
	private String				flowTrigger;			// 触发配置：秒 分 时 日 月 周 年
	private String				flowDesc;
	/**
	 * Boxed, so an unset frequency stays null, whereas the primitive flowCopyFlag below defaults
	 * to zero.
	 */
	private Integer				flowFrequency;			// 运行频度：Constant.TASK_FREQUENCY_*
	private int					flowCopyFlag;			// 是否复制：Constant.TASK_FLOW_COPY_FLAG_*
	private Date				createDate;

	public String getPkid() {
		return pkid;
	}

	public void setPkid(String pkid) {
		this.pkid = pkid;
	}

	public String getFlowName() {
		return flowName;
	}

	public void setFlowName(String flowName) {
		this.flowName = flowName;
	}

	public String getFlowTrigger() {
		return flowTrigger;
	}

	public void setFlowTrigger(String flowTrigger) {
		this.flowTrigger = flowTrigger;
	}

	public String getFlowDesc() {
		return flowDesc;
	}

	public void setFlowDesc(String flowDesc) {
		this.flowDesc = flowDesc;
	}

	public Integer getFlowFrequency() {
		return flowFrequency;
	}

	public void setFlowFrequency(Integer flowFrequency) {
		this.flowFrequency = flowFrequency;
	}

	public int getFlowCopyFlag() {
		return flowCopyFlag;
	}

	public void setFlowCopyFlag(int flowCopyFlag) {
		this.flowCopyFlag = flowCopyFlag;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

}
