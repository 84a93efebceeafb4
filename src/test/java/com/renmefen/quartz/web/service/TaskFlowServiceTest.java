/*
 * Checks which flows the service reports as due for copying on a given day, and that the copy flag
 * changes only from the expected value. A flow counts as due when its trigger's day, month, week
 * day and year fields match the date and none of its states has that copy date.
 */
package com.renmefen.quartz.web.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renmefen.quartz.web.QuartzWebTestSupport;
import com.renmefen.quartz.web.model.Constant;
import com.renmefen.quartz.web.model.TaskFlow;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class TaskFlowServiceTest extends QuartzWebTestSupport {

	@Autowired
	private TaskFlowService taskFlowService;

	private Set<String> uncopiedFlows(String copyDate) throws Exception {
		return taskFlowService.getUnCopyTaskFlowList(copyDate).stream().map(TaskFlow::getFlowName).collect(Collectors.toSet());
	}

	/** 2026-12-20 is a Sunday, week day 7. */
	@Test
	void dueFlowsMatchDayMonthWeekAndYearAndHaveNoStatesForTheDay() throws Exception {
		// The first four flows must match: every day, an exact day and month with year, a week-day
		// list containing day 7, and a trigger with extra spaces between fields. The next four
		// each differ in week day, day of month, month or year.
		String[][] flows = { { "every day", "0 0 1 * * ? *" }, { "this date", "0 0 1 20 12 ? 2026" },
				{ "sunday in list", "0 0 1 ? * 1,7 *" }, { "spaced", "0  0 1   19,20 * ?  *" }, { "monday", "0 0 1 ? * 1 *" },
				{ "other day", "0 0 1 19 * ? *" }, { "other month", "0 0 1 * 11 ? *" }, { "other year", "0 0 1 * * ? 2025" } };
		for (String[] flow : flows) {
			saveFlow(flow[0], flow[1], Constant.TASK_FREQUENCY_DAY);
		}
		String copied = saveFlow("copied", "0 0 1 * * ? *", Constant.TASK_FREQUENCY_DAY);
		insertState(saveTask("t", saveGroup("g", 1), copied, 0, "x", "", ""), "batch_1", Constant.TASK_STATE_NOT_RUNNING);
		// Gives every state the tested copy date, so the flow with a state counts as copied that
		// day but not the next day.
		jdbc.update("UPDATE task_state SET copy_date = '2026-12-20'");

		assertEquals(new HashSet<>(Arrays.asList("every day", "this date", "sunday in list", "spaced")), uncopiedFlows("2026-12-20"));
		assertEquals(true, uncopiedFlows("2026-12-21").contains("copied"));
	}

	@Test
	void copyFlagChangesOnlyFromTheExpectedFlag() throws Exception {
		String flow = saveFlow("f", "0 0 1 * * ? *", Constant.TASK_FREQUENCY_DAY);
		int notCopying = Constant.TASK_FLOW_COPY_FLAG_NOT_COPYING;
		int copying = Constant.TASK_FLOW_COPY_FLAG_COPYING;
		// Works as compare-and-set: the first call changes 1 row, and the repeat finds the flag
		// already changed and updates 0 rows.
		assertEquals(1, taskFlowService.updateTaskFlowCopyFlag(flow, notCopying, copying));
		assertEquals(0, taskFlowService.updateTaskFlowCopyFlag(flow, notCopying, copying));
		// A flow whose flag is set to copying is no longer reported, even though it has no states.
		assertEquals(new HashSet<String>(), uncopiedFlows("2026-12-20"));
	}
}
