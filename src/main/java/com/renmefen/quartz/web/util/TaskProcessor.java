/*
 * Contract each task type implements: run the task and return its updated state.
 */
package com.renmefen.quartz.web.util;

import com.renmefen.quartz.web.model.TaskState;

public interface TaskProcessor {
	
	public TaskState process() throws Exception;
	
}
