/*
 * Sample ITaskService job. init and destroy do nothing, while validateState and process each run a
 * task-state query with a fixed pkid, print the row count and a message, and return a successful
 * TaskResult.
 */
package com.renmefen.quartz.web.service;

import com.renmefen.quartz.web.mapper.TaskStateMapper;
import com.renmefen.quartz.web.model.TaskResult;
import com.renmefen.quartz.web.model.TaskState;
import com.renmefen.quartz.web.util.ITaskService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * 
 * java service 接口作业 demo    需要实现ITaskService接口
 *
 */
@Service("qrtzTestJavaTaskService")
public class TestJavaTaskService implements ITaskService {

	@Resource
	private TaskStateMapper taskStateMapper;
	
	@Override
	public void init(Map<String, String> inParams, Map<String, String> outParams) {
	}

	@Override
	public TaskResult validateState(Map<String, String> inParams, Map<String, String> outParams) {
		
		//db试验
		Map<String,Object> params = new HashMap<String,Object>();
		// The id is a fixed literal, so the query only shows that the mapper can be reached.
		// Nothing beyond the result's size is used.
		params.put("pkid", "xxxxxxx");
		
		List<TaskState> taskStates = taskStateMapper.queryTaskStateList(params);
		
		System.out.println(taskStates.size());
		
		System.out.println("我在执行的java service 接口校验方法....");
		
		// Always passes: neither the input maps nor the query result change the outcome.
		return new TaskResult(true, "校验通过");
	}

	@Override
	public TaskResult process(Map<String, String> inParams, Map<String, String> outParams) {
		
		//db试验
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("pkid", "xxxxxxx");
		
		List<TaskState> taskStates = taskStateMapper.queryTaskStateList(params);
		
		System.out.println(taskStates.size());
		
		System.out.println("我在执行的java service 接口作业方法....");
		
		return new TaskResult(true, "处理完成");
	}

	@Override
	public void destroy(Map<String, String> inParams, Map<String, String> outParams) {
	}

}
