/*
 * Base for the task processors: keeps the TaskState being run and, for class-type tasks, the
 * Spring bean that runs the business logic. Subclasses implement process.
 */
package com.renmefen.quartz.web.util;

import com.renmefen.quartz.web.model.TaskState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 根据任务配置的处理类，从Spring容器中获取对应的业务处理实例
 */
public abstract class AbstractTaskProcessor implements TaskProcessor {

	protected static final Logger logger = LoggerFactory.getLogger(AbstractTaskProcessor.class);

	protected TaskState taskState;
	
	protected ITaskService processInstance = null;
	
	protected AbstractTaskProcessor(TaskState taskState){
		this.taskState = taskState;
		// Loads the class named in the task's processor field and fetches the bean of that type;
		// on any failure it only logs, leaving processInstance null.
		try{
			String processor = taskState.getTask().getTaskProcessor();
			Class clazz = Class.forName(processor);
			processInstance = (ITaskService) SpringContextHolder.getHolder().getBean(clazz);
		}catch(Exception e){
			logger.error(e.getMessage(), e);
		}
	}

}
