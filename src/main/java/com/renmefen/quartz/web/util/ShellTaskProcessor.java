/*
 * Runs a shell-type task as an sh process and maps its exit code onto the state that TaskCallable
 * saves.
 */
package com.renmefen.quartz.web.util;

import com.renmefen.quartz.web.model.Constant;
import com.renmefen.quartz.web.model.TaskState;

import java.util.ArrayList;
import java.util.List;

public class ShellTaskProcessor extends AbstractTaskProcessor {

	protected ShellTaskProcessor(TaskState taskState) {
		super(taskState);
	}
	
	/**
	 * 以sh执行处理器配置的脚本，解析后的参数按顺序作为脚本参数；线程被中断时结束脚本进程
	 */
	@Override
	public TaskState process() throws Exception {
		List<String> command = new ArrayList<String>();
		command.add("sh");
		command.add(taskState.getTask().getTaskProcessor());
		// Each value is its own argument after the script path, so sh receives it unsplit.
		command.addAll(TaskParamUtil.getUtil().parse(taskState).values());
		// inheritIO sends the script's output to this JVM's streams, so waitFor is not stalled by
		// a full pipe.
		Process process = new ProcessBuilder(command).inheritIO().start();
		try {
			int exitCode = process.waitFor();
			if (exitCode == 0) {
				taskState.setState(Constant.TASK_STATE_SUCCESS_FINISHED);
				taskState.setStateDesc("脚本执行完成");
			} else {
				taskState.setState(Constant.TASK_STATE_ERROR_FINISHED);
				taskState.setStateDesc("脚本异常结束，退出码：" + exitCode);
			}
		} catch (InterruptedException e) {
			// Waiting after the kill means the process has ended before the state says
			// force-stopped.
			process.destroyForcibly().waitFor();
			taskState.setState(Constant.TASK_STATE_FORCE_STOPED);
			taskState.setStateDesc("已强制停止作业线程");
		}
		return taskState;
	}

}
