/*
 * Runs the TaskManager and TaskExecutor loops against the test database and checks how flows turn
 * into task states and how those states end, by polling the task_state table. Each test saves
 * groups, flows and tasks first, then starts both loops on new threads, and the @AfterEach method
 * interrupts those threads. Shell tasks run scripts written into the per-test temporary directory,
 * which also receives their output or process id. Results are read back through JDBC joins of
 * task_state with task by task name.
 */
package com.renmefen.quartz.web.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.renmefen.common.model.DtoImpl;
import com.renmefen.quartz.web.QuartzWebTestSupport;
import com.renmefen.quartz.web.model.Constant;
import com.renmefen.quartz.web.service.TaskGroupService;
import com.renmefen.quartz.web.service.TaskService;
import com.renmefen.quartz.web.service.TestJavaTaskService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * TaskManager and TaskExecutor run on threads of their own, as the start class runs them.
 */
class SchedulerTest extends QuartzWebTestSupport {

	private static final String JAVA_TASK = TestJavaTaskService.class.getName();

	/**
	 * Lets both blocking start methods, which may throw InterruptedException, sit in one array of
	 * method references.
	 */
	private interface Loop {
		void start() throws InterruptedException;
	}

	private final List<Thread> loops = new ArrayList<>();

	@TempDir
	Path dir;

	@Autowired
	@Qualifier("qrtztaskservice")
	private TaskService taskService;

	private void startLoops() {
		// Each start call blocks, so each loop gets a thread of its own, and an
		// InterruptedException just ends that thread.
		for (Loop loop : new Loop[] { TaskManager.getTaskManager()::start, TaskExecutor.getTaskExecutor()::start }) {
			Thread thread = new Thread(() -> {
				try {
					loop.start();
				} catch (InterruptedException e) {
				}
			});
			thread.start();
			loops.add(thread);
		}
	}

	@AfterEach
	void stopLoops() throws InterruptedException {
		// Interrupting is how the loops are stopped; join waits at most ten seconds per thread, so
		// a loop that ignores the interrupt does not hold the suite forever.
		for (Thread loop : loops) {
			loop.interrupt();
			loop.join(10000);
		}
	}

	private void await(int seconds, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		// The condition is checked before the deadline, so a condition met on the last poll still
		// passes; on timeout the failure message carries every task_state row.
		while (!condition.call()) {
			assertTrue(System.currentTimeMillis() < end, "timed out; states: " + jdbc.queryForList("SELECT * FROM task_state"));
			Thread.sleep(500);
		}
	}

	private List<Integer> states(String taskName) {
		return jdbc.queryForList("SELECT s.state FROM task_state s JOIN task t ON t.pkid = s.task_id WHERE t.task_name = ?",
				Integer.class, taskName);
	}

	private String script(String name, String body) throws Exception {
		return Files.write(dir.resolve(name), body.getBytes(StandardCharsets.UTF_8)).toString();
	}

	private Timestamp time(String column, String taskName, String batchNum) {
		return jdbc.queryForObject("SELECT s." + column + " FROM task_state s JOIN task t ON t.pkid = s.task_id"
				+ " WHERE t.task_name = ? AND s.batch_num = ?", Timestamp.class, taskName, batchNum);
	}

	@Test
	void dueFlowRunsBothBatchesOnOneThreadWithTheChildAfterItsParent() throws Exception {
		Path out = dir.resolve("out.txt");
		// One minute ago keeps the fire time in the past today; if that wraps to the previous day,
		// as 00:00:30 giving 23:59:30, midnight is used instead.
		LocalTime at = LocalTime.now().minusMinutes(1);
		at = at.isAfter(LocalTime.now()) ? LocalTime.MIDNIGHT : at;
		String group = saveGroup("单线程组", 1);
		// Seconds 0/30 fire twice in that minute, at :00 and :30, which gives batch_1 and batch_2;
		// with two tasks that makes four states.
		String flow = saveFlow("两批流程", "0/30 " + at.getMinute() + " " + at.getHour() + " * * ? *", Constant.TASK_FREQUENCY_DAY);
		String a = saveTask("A", group, flow, Constant.TASK_TYPE_CLASS, JAVA_TASK, "", "");
		// B is a child of A, and its script appends its arguments to out.txt; its day parameter is
		// yesterday as yyyyMMdd.
		saveTask("B", group, flow, Constant.TASK_TYPE_SHELL, script("b.sh", "echo \"$@\" >> " + out + "\n"),
				"{\"day\":\"${date,yyyyMMdd,dd-1}\"}", a);

		startLoops();
		await(120, () -> jdbc.queryForObject("SELECT COUNT(*) FROM task_state WHERE state = ?", Integer.class,
				Constant.TASK_STATE_SUCCESS_FINISHED) == 4);

		assertEquals(4, (int) jdbc.queryForObject("SELECT COUNT(*) FROM task_state", Integer.class));
		for (String batch : new String[] { "batch_1", "batch_2" }) {
			// Checked per batch: B's start time may equal A's stop time but must not precede it.
			assertFalse(time("start_time", "B", batch).before(time("stop_time", "A", batch)), batch);
		}
		String yesterday = LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("yyyyMMdd"));
		// Two runs of b.sh, one per batch, leave two lines, each holding yesterday's date.
		assertEquals(Arrays.asList(yesterday, yesterday), Files.readAllLines(out));
	}

	@Test
	void failingTasksEndInErrorAndFlowsNotDueOrBadlyTriggeredGetNoStates() throws Exception {
		String group = saveGroup("g", 2);
		String flow = saveFlow("due", "0 0 0 * * ? *", Constant.TASK_FREQUENCY_DAY);
		saveTask("exit1", group, flow, Constant.TASK_TYPE_SHELL, script("e.sh", "exit 1\n"), "", "");
		saveTask("nobean", group, flow, Constant.TASK_TYPE_CLASS, "com.renmefen.quartz.web.service.NoSuchTaskService", "", "");
		String deletedGroup = saveGroup("deleted", 1);
		saveTask("a-orphan", deletedGroup, flow, Constant.TASK_TYPE_CLASS, JAVA_TASK, "", "");
		// The group is deleted through the web endpoint after its task is saved; that task is
		// expected to get one NOT_RUNNING state instead of running.
		mvc.perform(post("/task/taskGroupdelete").param("pkid", deletedGroup));
		// Maps today's ISO day (Monday 1 to Sunday 7) onto 2 to 7 and then 1: Monday gives 2,
		// Sunday gives 1.
		int otherDay = LocalDate.now().getDayOfWeek().getValue() % 7 + 1;
		String otherDayFlow = saveFlow("otherDay", "0 0 0 ? * " + otherDay + " *", Constant.TASK_FREQUENCY_WEEK);
		saveTask("otherDayTask", group, otherDayFlow, Constant.TASK_TYPE_CLASS, JAVA_TASK, "", "");
		// This expression has six fields and no year field, unlike the other flows; the flow must
		// get no states and keep the not-copying flag.
		String badFlow = saveFlow("bad", "0 0 0 * * ?", Constant.TASK_FREQUENCY_DAY);
		saveTask("badTask", group, badFlow, Constant.TASK_TYPE_CLASS, JAVA_TASK, "", "");

		startLoops();
		List<Integer> error = Collections.singletonList(Constant.TASK_STATE_ERROR_FINISHED);
		await(60, () -> states("exit1").equals(error) && states("nobean").equals(error));

		// queryForObject needs exactly one matching row: the description ending in 1, from the
		// script that exits with 1.
		assertTrue(jdbc.queryForObject("SELECT state_desc FROM task_state WHERE state_desc LIKE '%1'", String.class).contains("退出码"));
		assertEquals(Collections.singletonList(Constant.TASK_STATE_NOT_RUNNING), states("a-orphan"));
		assertEquals(Collections.emptyList(), states("otherDayTask"));
		assertEquals(Collections.emptyList(), states("badTask"));
		assertEquals(Constant.TASK_FLOW_COPY_FLAG_NOT_COPYING,
				(int) jdbc.queryForObject("SELECT flow_copy_flag FROM task_flow WHERE pkid = ?", Integer.class, badFlow));
	}

	@Test
	void stoppedShellTaskEndsForceStoppedAndItsProcessEnds() throws Exception {
		Path pidFile = dir.resolve("pid");
		String group = saveGroup("g", 1);
		String flow = saveFlow("due", "0 0 0 * * ? *", Constant.TASK_FREQUENCY_DAY);
		// The script writes its shell's process id before sleeping, so the test can later check
		// that the process is gone.
		saveTask("sleeper", group, flow, Constant.TASK_TYPE_SHELL, script("s.sh", "echo $$ > " + pidFile + "\nsleep 60\n"), "", "");

		startLoops();
		// Waiting for one full line avoids reading the pid file while it is still being written.
		await(30, () -> states("sleeper").equals(Collections.singletonList(Constant.TASK_STATE_RUNNING))
				&& Files.exists(pidFile) && Files.readAllLines(pidFile).size() == 1);
		String pid = Files.readAllLines(pidFile).get(0).trim();
		String state = jdbc.queryForObject("SELECT pkid FROM task_state", String.class);
		mvc.perform(post("/task/taskstate/stop").param("taskStatePkids", state));

		await(30, () -> stateOf(state) == Constant.TASK_STATE_FORCE_STOPED);
		await(5, () -> !new File("/proc/" + pid).exists());
	}

	@Test
	void realTimeTaskRunsAtOnceInTheBuiltInGroup() throws Exception {
		startLoops();
		DtoImpl dto = new DtoImpl();
		dto.put("taskName", "实时作业");
		dto.put("taskProcessor", JAVA_TASK);
		// Only name and processor are given; the saved task's group is then expected to be the
		// built-in real-time group.
		assertEquals(1, taskService.saveRealTimeTask(dto));

		await(30, () -> states("实时作业").equals(Collections.singletonList(Constant.TASK_STATE_SUCCESS_FINISHED)));
		assertEquals(TaskGroupService.REALTIME_TASK_GROUP_ID,
				jdbc.queryForObject("SELECT group_id FROM task WHERE task_name = '实时作业'", String.class));
	}
}
