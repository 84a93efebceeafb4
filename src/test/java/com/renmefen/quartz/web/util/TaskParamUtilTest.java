/*
 * Checks that TaskParamUtil turns a task's JSON parameter text into a map of strings, resolving
 * date placeholders and keeping values and key order as written.
 */
package com.renmefen.quartz.web.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renmefen.quartz.web.model.Task;
import com.renmefen.quartz.web.model.TaskState;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TaskParamUtilTest {

	@Test
	void placeholdersResolveAgainstTodayOrTheTriggerTimeAndKeepTheirOrder() throws Exception {
		Task task = new Task();
		task.setTaskParam("{\"plain\":\"abc\",\"yesterday\":\"${date,yyyyMMdd,dd-1}\","
				+ "\"later\":\"${triggerDate,yyyy-MM-dd HH:mm,HH+2}\",\"year\":\"${date,yyyy}\"}");
		TaskState state = new TaskState();
		state.setTask(task);
		// The trigger time is late on the last day of February 2026, so HH+2 crosses into March:
		// 23:30 plus two hours gives 2026-03-01 01:30.
		state.setTriggerTime(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-02-28 23:30"));

		Map<String, String> params = TaskParamUtil.getUtil().parse(state);
		// Keys come back in the order of the JSON text, so the returned map keeps insertion order.
		assertEquals(Arrays.asList("plain", "yesterday", "later", "year"), new ArrayList<>(params.keySet()));
		assertEquals("abc", params.get("plain"));
		assertEquals(LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("yyyyMMdd")), params.get("yesterday"));
		assertEquals("2026-03-01 01:30", params.get("later"));
		assertEquals("" + LocalDate.now().getYear(), params.get("year"));
	}

	@Test
	void numbersAndBooleansArePassedAsTheyAreWritten() {
		Task task = new Task();
		task.setTaskParam("{\"count\":5,\"rate\":1.50,\"dryRun\":true}");
		TaskState state = new TaskState();
		state.setTask(task);

		Map<String, String> params = TaskParamUtil.getUtil().parse(state);
		// 1.50 keeps its trailing zero, so numbers are passed as their written text.
		assertEquals(Arrays.asList("5", "1.50", "true"), new ArrayList<>(params.values()));
	}
}
