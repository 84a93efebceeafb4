package com.renmefen.quartz.web.model;

/**
 * 常量
 */
public class Constant {
	/** 是否复制工作流程-未复制 */
	public static int	TASK_FLOW_COPY_FLAG_NOT_COPYING	= 0;
	/** 是否复制工作流程-已复制 */
	public static int	TASK_FLOW_COPY_FLAG_COPYING		= 1;
	
	/** 作业类型-Java类算法作业 */
	public static int	TASK_TYPE_CLASS					= 0;
	/** 作业类型-shell脚本作业 */
	public static int	TASK_TYPE_SHELL					= 1;

	/** 作业运行频度-手工 */
	public static int	TASK_FREQUENCY_HAND				= 0;
	/** 作业运行频度-日 */
	public static int	TASK_FREQUENCY_DAY				= 1;
	/** 作业运行频度-周 */
	public static int	TASK_FREQUENCY_WEEK				= 2;
	/** 作业运行频度-月 */
	public static int	TASK_FREQUENCY_MONTH			= 3;
	/** 作业运行频度-季 */
	public static int	TASK_FREQUENCY_SEASON			= 4;
	/** 作业运行频度-年 */
	public static int	TASK_FREQUENCY_YEAR				= 5;
	
	/** 作业状态-未运行 */
	public static int	TASK_STATE_NOT_RUNNING			= 0;
	/** 作业状态-已提交 */
	public static int	TASK_STATE_COMMIT				= 1;
	/** 作业状态-运行中 */
	public static int	TASK_STATE_RUNNING				= 2;
	/** 作业状态-等待中 */
	public static int	TASK_STATE_WAITING				= 3;
	/** 作业状态-成功结束 */
	public static int	TASK_STATE_SUCCESS_FINISHED		= 4;
	/** 作业状态-异常结束 */
	public static int	TASK_STATE_ERROR_FINISHED		= 5;
	/** 作业状态-强制结束中 */
	public static int	TASK_STATE_FORCE_STOPPING		= 6;
	/** 作业状态-强制结束 */
	public static int	TASK_STATE_FORCE_STOPED			= 7;

}
