/*
 * Runs a class-type task by calling the bean's init, validateState, process and destroy in turn.
 * One parsed input map and one output map are passed to every call. The outcome is written into
 * the shared TaskState, which TaskCallable then saves.
 */
package com.renmefen.quartz.web.util;

import com.renmefen.quartz.web.model.Constant;
import com.renmefen.quartz.web.model.Task;
import com.renmefen.quartz.web.model.TaskResult;
import com.renmefen.quartz.web.model.TaskState;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaTaskProcessor extends AbstractTaskProcessor {

	/**
	 * Hides the inherited static logger, so messages carry the runtime class name.
	 */
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	protected JavaTaskProcessor(TaskState taskState){
		super(taskState);
	}
	
	@Override
	public TaskState process() throws Exception {
		
		Task task = taskState.getTask();
		
		Map<String, String> inParams = TaskParamUtil.getUtil().parse(taskState);
		Map<String, String> outParams = new HashMap<String, String>();
		
		processInstance.init(inParams, outParams);
		
		TaskResult validateResult = processInstance.validateState(inParams, outParams);
		// A null result counts as a pass. On failure the task is set to waiting and process and
		// destroy are skipped; triggerDelay gives waiting states no delay on a later poll.
		if(validateResult != null && !validateResult.getSuccess()){
			taskState.setStateDesc(validateResult.getMessage());
			taskState.setState(Constant.TASK_STATE_WAITING);
			logger.error(task.getTaskName()+"业务状态校验失败。延迟执行");
			return taskState;
		}
		
		TaskResult processResult = processInstance.process(inParams, outParams);
		
		// A null process result counts as success, with no description.
		taskState.setStateDesc(processResult == null ? null : processResult.getMessage());
		if(processResult != null && !processResult.getSuccess()){
			taskState.setState(Constant.TASK_STATE_ERROR_FINISHED);
		}else{
			taskState.setState(Constant.TASK_STATE_SUCCESS_FINISHED);
		}
		
		processInstance.destroy(inParams, outParams);
		
		return taskState;
	}

}
