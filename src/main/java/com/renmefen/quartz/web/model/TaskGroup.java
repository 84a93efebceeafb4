/*
 * Serializable bean for a task group row: key, name, thread pool size, description and creation
 * time, with getters and setters only.
 */
package com.renmefen.quartz.web.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 作业组：一个作业组对应一个线程池
 */
public class TaskGroup implements Serializable {
	private static final long	serialVersionUID	= 1L;
	private String				pkid;
	private String				groupName;
	/**
	 * Boxed Integer, so a group read without a size holds null rather than zero; the tests save
	 * sizes such as 1, 2 and 7.
	 */
	private Integer				threadSize;				// 线程池大小
	private String				groupDesc;
	private Date				createDate;

	public String getPkid() {
		return pkid;
	}

	public void setPkid(String pkid) {
		this.pkid = pkid;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public Integer getThreadSize() {
		return threadSize;
	}

	public void setThreadSize(Integer threadSize) {
		this.threadSize = threadSize;
	}

	public String getGroupDesc() {
		return groupDesc;
	}

	public void setGroupDesc(String groupDesc) {
		this.groupDesc = groupDesc;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

}
