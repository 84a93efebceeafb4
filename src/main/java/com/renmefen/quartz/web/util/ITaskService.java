/*
 * Lifecycle a business bean goes through under JavaTaskProcessor: init, validateState, process,
 * destroy, in that order. All four calls share one input map and one output map.
 */
package com.renmefen.quartz.web.util;

import com.renmefen.quartz.web.model.TaskResult;

import java.util.Map;

public interface ITaskService {
	
	public void init(Map<String, String> inParams, Map<String, String> outParams);

	public TaskResult validateState(Map<String, String> inParams, Map<String, String> outParams);
	
	public TaskResult process(Map<String, String> inParams, Map<String, String> outParams);

	public void destroy(Map<String, String> inParams, Map<String, String> outParams);
	
}
