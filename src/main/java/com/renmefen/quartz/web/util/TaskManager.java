/*
 * Every five seconds, turns each task flow not yet copied for today's date into task states. Each
 * of the flow's tasks gets one state per batch time that the flow's trigger yields. A flow is
 * taken by switching its copy flag from not-copying to copying, and the flag is reset when done.
 * start first loads the services by bean name and creates the default real-time group and flow.
 */
package com.renmefen.quartz.web.util;

import com.renmefen.quartz.web.model.Constant;
import com.renmefen.quartz.web.model.Task;
import com.renmefen.quartz.web.model.TaskFlow;
import com.renmefen.quartz.web.model.TaskState;
import com.renmefen.quartz.web.service.TaskFlowService;
import com.renmefen.quartz.web.service.TaskGroupService;
import com.renmefen.quartz.web.service.TaskService;
import com.renmefen.quartz.web.service.TaskStateService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskManager {

	private static final Logger logger = LoggerFactory.getLogger(TaskManager.class);

	private static TaskManager taskManager = new TaskManager();
	
	private SpringContextHolder springContextHolder = SpringContextHolder.getHolder();
	
	private TaskService taskService = null;
	private TaskStateService taskStateService = null;
	private TaskFlowService taskFlowService = null;
	private TaskGroupService taskGroupService = null;
	
	private TaskManager(){
	}

	public static TaskManager getTaskManager() {
		return taskManager;
	}

	private void init(){
		taskService = (TaskService) springContextHolder.getBean("qrtztaskservice");
		taskStateService = (TaskStateService) springContextHolder.getBean("qrtztaskstateservice");
		taskFlowService = (TaskFlowService) springContextHolder.getBean("qrtztaskflowservice");
		taskGroupService = (TaskGroupService) springContextHolder.getBean("qrtztaskgroupservice");
		//初始化默认的实时任务组和实时任务流
		taskGroupService.addRealTimeTaskGroup();
		taskFlowService.addRealTimeTaskFlow();
	}
	
	public void start() throws InterruptedException{
		init();
		while(true){
			try{
				//当前日期
				String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
				//查找待复制的任务流集合
				List<TaskFlow> taskFlowList = taskFlowService.getUnCopyTaskFlowList(date);
				for(TaskFlow taskFlow : taskFlowList){
					taskFlow.setFlowCopyFlag(Constant.TASK_FLOW_COPY_FLAG_COPYING);
					int rows = taskFlowService.updateTaskFlowCopyFlag(taskFlow.getPkid(), Constant.TASK_FLOW_COPY_FLAG_NOT_COPYING, Constant.TASK_FLOW_COPY_FLAG_COPYING);
					//通过更新复制标志加锁。防止多个管理线程复制同一任务流下的任务
					if(rows == 1){
						try{
							Map<String,Object> taskParams = new HashMap<String,Object>();
							taskParams.put("pageNum", 1);
							taskParams.put("pageSize", Integer.MAX_VALUE);
							taskParams.put("flowId", taskFlow.getPkid());
							//查找属于该任务流下的任务
							List<Task> tasks = taskService.queryTaskByPage(taskParams).getList();
							String flowTrigger = taskFlow.getFlowTrigger();
							// A real-time flow yields no batches, so no states are inserted for
							// it.
							Map<String, Date> batches = getBatchByTrigger(flowTrigger);
							for(Map.Entry<String, Date> entry : batches.entrySet()){
								String batchNum = entry.getKey();
								Date triggerTime = entry.getValue();
								// Tasks repeat for each batch, so a flow with 3 tasks and 2
								// batches inserts 6 states.
								for(int i=0;i<tasks.size();i++){
									Task task = tasks.get(i);
									TaskState taskState = new TaskState();
									taskState.setTask(task);
									taskState.setBatchNum(batchNum);
									taskState.setTriggerTime(triggerTime);
									taskState.setStateDesc("系統插入执行计划作业");
									taskStateService.addTaskState(taskState);
								}
							}
						}catch(Exception e){
							logger.error(e.getMessage(), e);
						}finally{
							// Runs even when copying throws, so the flow's copy flag is set back
							// to not-copying.
							taskFlow.setFlowCopyFlag(Constant.TASK_FLOW_COPY_FLAG_NOT_COPYING);
							taskFlowService.updateTaskFlowCopyFlag(taskFlow.getPkid(), Constant.TASK_FLOW_COPY_FLAG_COPYING, Constant.TASK_FLOW_COPY_FLAG_NOT_COPYING);
						}
					}
				}
			}catch(Exception e){
				logger.error(e.getMessage(), e);
			}finally{
				Thread.sleep(5000);
			}
		}
	}
	
	/**
	 * Expands a seven-field trigger into today's batch times, keyed batch_1, batch_2 and so on, in
	 * hour, then minute, then second order. Only the first three fields are read. Each is either *
	 * (every value) or values joined by /, each taken as a literal time. Example: "0 0/30 8 * * ?
	 * *" gives hours [8], minutes [0, 30] and seconds [0], so batch_1 is 08:00:00 and batch_2 is
	 * 08:30:00.
	 */
	private Map<String, Date> getBatchByTrigger(String flowTrigger){
		//key:批次号 value:执行时间
		Map<String, Date> batches = new LinkedHashMap<String, Date>();
		if("{real_time}".equals(flowTrigger)){
			return batches;
		}
		
		String[] parts = flowTrigger.split("\\s+");
		// A count other than seven throws, and start's catch logs it before the flag is reset.
		if(parts.length != 7){
			logger.error("启动时间配置有误: "+flowTrigger);
			throw new RuntimeException("启动时间配置有误: "+flowTrigger);
		}
		
		//秒
		String second = parts[0];
		String[] triggerSeconds = second.split("/");
		if(second.equals("*")){
			// * expands to all 60 seconds; * in all three fields gives 86,400 batches.
			triggerSeconds = new String[60];
			for(int i=0;i<60;i++){
				triggerSeconds[i] = String.valueOf(i);
			}
		}
		//分
		String minute = parts[1];
		String[] triggerMinutes = minute.split("/");
		if(minute.equals("*")){
			triggerMinutes = new String[60];
			for(int i=0;i<60;i++){
				triggerMinutes[i] = String.valueOf(i);
			}
		}
		//时
		String hour = parts[2];
		String[] triggerHours = hour.split("/");
		if(hour.equals("*")){
			triggerHours = new String[24];
			for(int i=0;i<24;i++){
				triggerHours[i] = String.valueOf(i);
			}
		}
		
		int batchCount=0;
		for(int i=0;i<triggerHours.length;i++){
			for(int j=0;j<triggerMinutes.length;j++){
				for(int k=0;k<triggerSeconds.length;k++){
					batchCount++;
					// A new Calendar keeps today's date, so only the time of day is set; a
					// non-numeric field such as ? throws NumberFormatException here.
					Calendar triggerTime = Calendar.getInstance();
					triggerTime.set(Calendar.HOUR_OF_DAY, Integer.valueOf(triggerHours[i]));
					triggerTime.set(Calendar.MINUTE, Integer.valueOf(triggerMinutes[j]));
					triggerTime.set(Calendar.SECOND, Integer.valueOf(triggerSeconds[k]));
					batches.put("batch_"+batchCount, triggerTime.getTime());
				}
			}
		}
		
		return batches;
	}
	
}
