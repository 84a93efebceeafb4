/*
 * Keeps one node-wide count of threads already given to executors. getExecutor and getTotalIdleNum
 * are synchronized on the singleton, so checking and adding to that count happen as one step. Each
 * executor request is capped at what remains of MAX_THREAD_NUM.
 */
package com.renmefen.quartz.web.util;

import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadPoolManager {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	//控制单个节点的最大线程池线程总数
	public static final int MAX_THREAD_NUM = Integer.MAX_VALUE;
	/**
	 * Grows on each getExecutor call and is never lowered in this class.
	 */
	private int usedThreadNum = 0;
	
	private static ThreadPoolManager poolManager = new ThreadPoolManager();
	private ThreadPoolManager() {
		
	}
	
	public static ThreadPoolManager getPoolManager() {
		return poolManager;
	}
	public synchronized ScheduledThreadPoolExecutor getExecutor(int maximumPoolSize){
		if(MAX_THREAD_NUM - usedThreadNum < 1) {
			logger.error("该节点分配线程数已达到最大值:"+MAX_THREAD_NUM);
			throw new RuntimeException("该节点分配线程数已达到最大值:"+MAX_THREAD_NUM);
		}
		int idleNum = MAX_THREAD_NUM - usedThreadNum;
		
		// With 3 threads left, a request for 5 gives a 3-thread executor, and usedThreadNum rises
		// by 3.
		maximumPoolSize = maximumPoolSize > idleNum ? idleNum : maximumPoolSize;
		usedThreadNum += maximumPoolSize;
		return new ScheduledThreadPoolExecutor(maximumPoolSize);
	}
	
	public synchronized int getTotalIdleNum() {
		int totalIdleNum = MAX_THREAD_NUM - usedThreadNum;
		// Floors the result at zero.
		return totalIdleNum < 1 ? 0 : totalIdleNum;
	}
}
