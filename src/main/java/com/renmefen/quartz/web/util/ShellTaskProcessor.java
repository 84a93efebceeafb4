package com.renmefen.quartz.web.util;

import com.renmefen.quartz.web.model.TaskState;

/**
 * TaskCallable picks this processor for tasks of type TASK_TYPE_SHELL.
 */
public class ShellTaskProcessor extends AbstractTaskProcessor {

	protected ShellTaskProcessor(TaskState taskState) {
		super(taskState);
	}
	
	@Override
	public TaskState process() throws Exception {
		return null;
	}

}
