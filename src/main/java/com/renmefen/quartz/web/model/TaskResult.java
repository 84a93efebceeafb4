/*
 * Immutable success flag paired with a message; the constructor sets both, and afterwards they can
 * only be read.
 */
package com.renmefen.quartz.web.model;

/**
 * ITaskService 校验与处理的结果
 */
public class TaskResult {

	private boolean	success;

	private String	message;

	public TaskResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public boolean getSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}

}
