/*
 * Runs one claimed task on a pool thread. It picks a processor by task type, saves the state as
 * running with a start time, lets the processor set the outcome, then saves again with a stop
 * time. setTaskStateService must be called before call, as TaskExecutor does.
 */
package com.renmefen.quartz.web.util;

import com.renmefen.quartz.web.model.Constant;
import com.renmefen.quartz.web.model.Task;
import com.renmefen.quartz.web.model.TaskState;
import com.renmefen.quartz.web.service.TaskStateService;

import java.util.Date;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskCallable implements Callable<TaskState> {

	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	private TaskStateService taskStateService = null;
	
	private TaskState taskState;
	
	public TaskCallable(TaskState taskState){
		this.taskState = taskState;
	}
	
	@Override
	public TaskState call() throws Exception {
		
		try {
			
			Task task = taskState.getTask();
			
			AbstractTaskProcessor processor = null;
			int taskType = task.getTaskType();
			if(taskType == Constant.TASK_TYPE_CLASS){
				processor = new JavaTaskProcessor(taskState);
			}else if(taskType == Constant.TASK_TYPE_SHELL){
				processor = new ShellTaskProcessor(taskState);
			}
			
			taskState.setStartTime(new Date());
			taskState.setState(Constant.TASK_STATE_RUNNING);
			// The update by id must change exactly one row. If it does not, the processor is
			// skipped and the state is returned as it is.
			int rows = taskStateService.updateTaskStateById(taskState);
			if(rows == 1){
				processor.process();
				taskState.setStopTime(new Date());
				taskStateService.updateTaskStateById(taskState);
			}
			
		}catch(Exception e) {
			logger.error(e.getMessage(), e);
			taskState.setStopTime(new Date());
			taskState.setState(Constant.TASK_STATE_ERROR_FINISHED);
			taskState.setStateDesc(e.getMessage());
			taskStateService.updateTaskStateById(taskState);
		}
		
		return taskState;
	}

	public TaskState getTaskState() {
		return taskState;
	}
	
	public void setTaskStateService(TaskStateService taskStateService) {
		this.taskStateService = taskStateService;
	}

}
