/*
 * Checks how TaskThreadManager counts the slots of a thread group: allocating a group with one
 * slot, submitting TaskCallables that take it, and getting it back when a call ends or is stopped
 * before it starts. Each task is a shell command on a fresh task_state row, so its end state can
 * be read from the database.
 */
package com.renmefen.quartz.web.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renmefen.quartz.web.QuartzWebTestSupport;
import com.renmefen.quartz.web.model.Constant;
import com.renmefen.quartz.web.model.Task;
import com.renmefen.quartz.web.model.TaskState;
import com.renmefen.quartz.web.service.TaskStateService;

import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class TaskThreadManagerTest extends QuartzWebTestSupport {

	@Autowired
	private TaskStateService taskStateService;

	/** A shell task on a state row, as TaskExecutor hands it to the group's pool: sh -c runs the command. */
	private TaskCallable shellTask(String command) {
		Task task = new Task();
		task.setTaskType(Constant.TASK_TYPE_SHELL);
		task.setTaskProcessor("-c");
		task.setTaskParam("{\"command\":\"" + command + "\"}");
		TaskState state = new TaskState();
		// A COMMIT row is inserted first because the callable's end state is later read back from
		// the database by this pkid.
		state.setPkid(insertState("t", "batch_1", Constant.TASK_STATE_COMMIT));
		state.setTask(task);
		TaskCallable callable = new TaskCallable(state);
		callable.setTaskStateService(taskStateService);
		return callable;
	}

	@Test
	void aGroupSlotIsTakenPerTaskAndGivenBackWhenItsCallEnds() throws Exception {
		TaskThreadManager manager = TaskThreadManager.getManager();
		// A random group id keeps the singleton manager's groups apart between tests.
		String group = UUID.randomUUID().toString();
		assertEquals(1, manager.allocateThread(group, 1));

		TaskCallable first = shellTask("sleep 1");
		ScheduledFuture<TaskState> future = manager.submitThread(group, first, 0, TimeUnit.SECONDS);
		assertNotNull(future);
		assertEquals(0, manager.getIdleNum(group));
		// With no idle slot left, submitThread returns null rather than a future.
		assertNull(manager.submitThread(group, shellTask("true"), 0, TimeUnit.SECONDS));

		// Waiting on the future lets the slot come back before the idle count is read.
		future.get();
		assertEquals(1, manager.getIdleNum(group));
		assertEquals(Constant.TASK_STATE_SUCCESS_FINISHED, stateOf(first.getTaskState().getPkid()));
		assertNotNull(manager.submitThread(group, shellTask("true"), 0, TimeUnit.SECONDS));
	}

	@Test
	void aTaskStoppedBeforeItStartsGivesItsSlotBackOnce() throws Exception {
		TaskThreadManager manager = TaskThreadManager.getManager();
		String group = UUID.randomUUID().toString();
		manager.allocateThread(group, 1);

		TaskCallable delayed = shellTask("true");
		assertNotNull(manager.submitThread(group, delayed, 60, TimeUnit.SECONDS));
		// Stopping the task delayed by 60 seconds releases its slot; the idle count staying 1
		// after the next task also ends shows the slot was not given back twice.
		assertTrue(manager.stopRunningTask(delayed.getTaskState().getPkid(), true));
		assertEquals(1, manager.getIdleNum(group));

		TaskCallable next = shellTask("true");
		manager.submitThread(group, next, 0, TimeUnit.SECONDS).get();
		assertEquals(Constant.TASK_STATE_SUCCESS_FINISHED, stateOf(next.getTaskState().getPkid()));
		assertEquals(1, manager.getIdleNum(group));
	}
}
