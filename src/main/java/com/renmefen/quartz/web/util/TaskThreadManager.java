package com.renmefen.quartz.web.util;

import com.renmefen.quartz.web.model.TaskState;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide singleton that maps each job group to its own executor and its remaining slot
 * count. The slot counts are a ConcurrentHashMap, since pool threads give their slots back; the
 * other maps are plain HashMaps that only the executor loop uses.
 */
public class TaskThreadManager {
	private final Logger logger = LoggerFactory.getLogger(getClass());

	private static TaskThreadManager threadManager = new TaskThreadManager();
	private ThreadPoolManager threadPoolManager = ThreadPoolManager.getPoolManager();
	private Map<String,Integer> idleCache = new ConcurrentHashMap<>();
	private Map<String,ScheduledThreadPoolExecutor> threadPoolCache = new HashMap<>();
	private Map<String,ScheduledFuture<TaskState>> taskFutureCache = new HashMap<>();
	private Map<String,Runnable> slotReleaseCache = new HashMap<>();
	
	private TaskThreadManager(){
		
	}
	
	public static TaskThreadManager getManager(){
		return threadManager;
	}
	
	/**
	 * Returns null and schedules nothing when the group has no pool or no slots left. Each
	 * accepted task takes one slot, given back once: when its call ends, or when it is stopped
	 * before its call starts.
	 */
	public ScheduledFuture<TaskState> submitThread(String groupId,TaskCallable callable,long delay,TimeUnit unit) {
		ScheduledThreadPoolExecutor executor = threadPoolCache.get(groupId);
		if(executor == null) {
			logger.error("作业组:"+groupId+" 线程池未分配");
			return null;
		}
		else if(getIdleNum(groupId) < 1) {
			logger.error("作业组:"+groupId+" 可用线程数已用完.请等待");
			return null;
		}
		// Whichever comes first, the call's start or a stop before it, claims the slot's return.
		AtomicBoolean claimed = new AtomicBoolean();
		ScheduledFuture<TaskState> future = executor.schedule(() -> {
			if(!claimed.compareAndSet(false, true)) {
				return null;
			}
			try {
				return callable.call();
			} finally {
				idleCache.merge(groupId, 1, Integer::sum);
			}
		},delay,unit);
		// Keyed by the task state's pkid, so resubmitting the same pkid replaces the stored
		// future.
		taskFutureCache.put(callable.getTaskState().getPkid(),future);
		slotReleaseCache.put(callable.getTaskState().getPkid(), () -> {
			if(claimed.compareAndSet(false, true)) {
				idleCache.merge(groupId, 1, Integer::sum);
			}
		});
		idleCache.merge(groupId, -1, Integer::sum);
		return future;
	}
	
	public ScheduledFuture<TaskState> getScheduledFuture(String taskStateId){
		return taskFutureCache.get(taskStateId);
	}
	/**
	 * 尝试暂停正在运行的任务
	 * @param taskStateId 运行任务主键
	 * @param mayInterruptIfRunning 是否设置强制停止
	 * @return 是否成功暂停任务.如果未找到该任务则返回null
	 */
	public Boolean stopRunningTask(String taskStateId,boolean mayInterruptIfRunning){
		// Null means the task is unknown, already finished or already cancelled. The future leaves
		// the cache only when cancel succeeds.
		ScheduledFuture<TaskState> future = taskFutureCache.get(taskStateId);
		if(future == null || future.isCancelled() || future.isDone()){
			return null;
		}
		boolean result = future.cancel(mayInterruptIfRunning);
		if(result){
			taskFutureCache.remove(taskStateId);
			slotReleaseCache.remove(taskStateId).run();
		}
		return result;
	}
	
	public int getIdleNum(String groupId) {
		Integer idleNum = idleCache.get(groupId);
		// An unknown group reads as zero slots.
		return idleNum == null ? 0 : idleNum;
	}

	public int allocateThread(String groupId, int maximumPoolSize) {
		//如果已有分配.则返回空余线程数量
		if(threadPoolCache.get(groupId) != null) {
			// A repeat call returns the remaining count and does not resize the existing pool.
			return getIdleNum(groupId);
		}
		//获取所有线程池总的空余线程数量
		int totalIdleNum = threadPoolManager.getTotalIdleNum();
		//取所有线程池空余线程数量与指定分配数量最小值
		maximumPoolSize = totalIdleNum < maximumPoolSize ? totalIdleNum : maximumPoolSize;
		// Requesting 10 with 4 idle across the node records 4. This count is stored before the
		// pool is created, so if getExecutor throws, the group keeps a count but no pool, and
		// submitThread still rejects it.
		idleCache.put(groupId, maximumPoolSize);
		//尝试分配线程池
		threadPoolCache.put(groupId, threadPoolManager.getExecutor(maximumPoolSize));
		return maximumPoolSize;
	}

}
