/*
 * Polls the task states every five seconds on the calling thread. Each pass first stops tasks
 * flagged for a forced stop, then claims ready tasks and schedules them on their group's pool. A
 * task is ready when it is not running or waiting, all its parents for today's date and batch have
 * succeeded, its group exists and an idle thread is free. A task is claimed by a conditional
 * update from the state just read to committed. start loads the services before the loop.
 */
package com.renmefen.quartz.web.util;

import com.renmefen.quartz.web.model.Constant;
import com.renmefen.quartz.web.model.TaskGroup;
import com.renmefen.quartz.web.model.TaskState;
import com.renmefen.quartz.web.service.TaskStateService;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskExecutor {

	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	private static TaskExecutor taskExecutor = new TaskExecutor();
	
	private TaskThreadManager taskThreadManager = null;
	
	private SpringContextHolder springContextHolder = SpringContextHolder.getHolder();
	
	private TaskStateService taskStateService = null;
	
	private TaskExecutor(){
	}
	
	public static TaskExecutor getTaskExecutor(){
		return taskExecutor;
	}
	
	private void init(){
		taskStateService = (TaskStateService) springContextHolder.getBean("qrtztaskstateservice");
		taskThreadManager = TaskThreadManager.getManager();
	}

	/**
	 * Returns true when no parent states are found, and false as soon as one has not finished
	 * successfully.
	 */
	private boolean isParentTaskFinished(TaskState taskState, String date){
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("taskId", taskState.getTask().getPkid());
		params.put("copyDate", date);
		params.put("batchNum", taskState.getBatchNum());
		List<TaskState> parentTaskState = taskStateService.getTaskStateParentList(params);
		boolean parentTaskFinished = true;
		if(parentTaskState != null && parentTaskState.size() != 0){
			for(TaskState parentState : parentTaskState){
				if(parentState.getState() != Constant.TASK_STATE_SUCCESS_FINISHED){
					parentTaskFinished = false;
					break;
				}
			}
		}
		return parentTaskFinished;
	}
	
	private void stopTaskByForce(){
		// Passed as one single-quoted literal, the same form as the list built in start.
		String stopableState = "'"+Constant.TASK_STATE_FORCE_STOPPING+"'";
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("state", stopableState);
		params.put("pageNum", 1);
		params.put("pageSize", Integer.MAX_VALUE);
		
		List<TaskState> taskStateList = taskStateService.getTaskStateList(params).getList();
		for(TaskState taskState : taskStateList){
			// Only a true result marks the task force-stopped; otherwise it stays in the stopping
			// state and is tried again on the next poll.
			Boolean stopResult = taskThreadManager.stopRunningTask(taskState.getPkid(), true);
			if(stopResult != null && stopResult){
				taskState.setState(Constant.TASK_STATE_FORCE_STOPED);
				taskState.setStateDesc("已强制停止作业线程");
				taskStateService.updateTaskStateById(taskState);
			}
		}
	}
	
	public void start() throws InterruptedException{
		init();
		while (true) {
			try{
				
				stopTaskByForce();
				
				String runableState = "'"+Constant.TASK_STATE_NOT_RUNNING+"','"+Constant.TASK_STATE_WAITING+"'";
				String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
				Map<String,Object> params = new HashMap<String,Object>();
				params.put("state", runableState);
				params.put("pageNum", 1);
				params.put("pageSize", Integer.MAX_VALUE);
				
				List<TaskState> taskStateList = taskStateService.getTaskStateList(params).getList();
				for(TaskState taskState : taskStateList){
					if(!isParentTaskFinished(taskState, date)){
						logger.warn(taskState.getTask().getTaskName()+" 父任务未执行完成。任务推迟。");
						continue;
					}
					int oriState = taskState.getState();
					TaskGroup taskGroup = taskState.getTask().getTaskGroup();
					// A task whose group was deleted waits, and does not hold up the states after it.
					if(taskGroup == null){
						logger.warn(taskState.getTask().getTaskName()+" 作业组不存在。任务推迟。");
						continue;
					}
					int idleNum = taskThreadManager.allocateThread(taskGroup.getPkid(), taskGroup.getThreadSize());
					// With no idle thread the state is left as read and tried again on the next
					// poll.
					if(idleNum < 1){
						continue;
					}
					long delaySeconds = triggerDelay(taskState);
					String workerIp = InetAddress.getLocalHost().getHostAddress();
					taskState.setWorkerIp(workerIp);
					// Changes the row only if it still holds oriState. A row changed by another
					// executor since the read gives 0 rows and is skipped.
					int rows = taskStateService.updateTaskStateByState(taskState.getPkid(), oriState, Constant.TASK_STATE_COMMIT, workerIp);
					if(rows == 1){
						taskState.setState(Constant.TASK_STATE_COMMIT);
						TaskCallable taskCallable = new TaskCallable(taskState);
						taskCallable.setTaskStateService(taskStateService);
						ScheduledFuture<TaskState> future = taskThreadManager.submitThread(taskGroup.getPkid(), taskCallable, delaySeconds, TimeUnit.SECONDS);
						if(future == null){
							//提交失败，恢复作业原状态
							taskState.setState(oriState);
							taskStateService.updateTaskStateById(taskState);
						}
					}
				}
			}catch(Exception e){
				logger.error(e.getMessage(), e);
			}finally{
				// The sleep is outside the catch, so an interrupt during it ends start with
				// InterruptedException.
				Thread.sleep(5000);
			}
		}
	}
	
	/**
	 * Seconds to wait before running: 0 for a waiting state, otherwise the time until the trigger
	 * time, cut toward zero and never negative. Example: a trigger 90.7 s ahead gives 90; one 30 s
	 * in the past gives 0.
	 */
	public long triggerDelay(TaskState taskState){
	
		if(taskState.getState() == Constant.TASK_STATE_WAITING){
			return 0;
		}
		Calendar triggerTime = Calendar.getInstance();
		triggerTime.setTime(taskState.getTriggerTime());
		
		long leftSeconds = (triggerTime.getTimeInMillis() - Calendar.getInstance().getTimeInMillis())/1000;
		//triggerTime的时间是历史的时间即为0
		leftSeconds = leftSeconds < 0 ? 0 : leftSeconds;
		return leftSeconds;
	}
	
}
