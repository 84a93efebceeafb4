/*
 * Tests the task state search, the state graph, and the stop and restart actions. Setup saves a
 * parent task in a daily flow of one group and its child in a weekly flow of another group. It
 * then inserts one state row for each in the same batch, with the parent finished and the child
 * not running. The graph is read as nodes plus edges whose from and to values are state keys.
 */
package com.renmefen.quartz.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.renmefen.quartz.web.QuartzWebTestSupport;
import com.renmefen.quartz.web.model.Constant;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TaskStateControllerTest extends QuartzWebTestSupport {

	private String dayGroup;
	private String weekGroup;
	private String parentState;
	private String childState;

	/** A parent task in a daily flow and its child in a weekly flow of another group, one state each. */
	@BeforeEach
	void twoStates() throws Exception {
		dayGroup = saveGroup("日组", 1);
		weekGroup = saveGroup("周组", 1);
		String parent = saveTask("父作业", dayGroup, saveFlow("日", "0 0 1 * * ? *", Constant.TASK_FREQUENCY_DAY), 0, "x", "", "");
		String child = saveTask("子作业", weekGroup, saveFlow("周", "0 0 1 ? * 1 *", Constant.TASK_FREQUENCY_WEEK), 0, "x", "", parent);
		parentState = insertState(parent, "batch_1", Constant.TASK_STATE_SUCCESS_FINISHED);
		childState = insertState(child, "batch_1", Constant.TASK_STATE_NOT_RUNNING);
	}

	private String searchOne(String filter, String value) throws Exception {
		// The filter value is URL-encoded before sending, as the task list requests do.
		JsonNode page = json(get("/task/taskstate/search").param("pageNum", "1").param("pageSize", "10")
				.param(filter, URLEncoder.encode(value, "UTF-8")));
		// The filter name serves as the failure message, so a failing check names its filter.
		assertEquals(1, page.get("total").asInt(), filter);
		return page.get("list").get(0).get("pkid").asText();
	}

	@Test
	void searchFiltersByTaskParentFrequencyAndGroup() throws Exception {
		assertEquals(childState, searchOne("taskName", "子作"));
		// The parent filter matches by the name of a parent task, so it finds the child's state.
		assertEquals(childState, searchOne("parentTask", "父作"));
		// The frequency filter compares the flow's frequency code, which here selects the daily
		// parent.
		assertEquals(parentState, searchOne("taskFrequency", "" + Constant.TASK_FREQUENCY_DAY));
		// The group filter takes a group key, not a group name.
		assertEquals(childState, searchOne("groupId", weekGroup));
	}

	@Test
	void mapHasBothNodesAndTheEdgeFromParentToChild() throws Exception {
		JsonNode graph = json(get("/task/taskstatemap/search"));
		assertEquals(2, graph.get("nodes").size());
		assertEquals(1, graph.get("edges").size());
		assertEquals(parentState, graph.get("edges").get(0).get("from").asText());
		assertEquals(childState, graph.get("edges").get(0).get("to").asText());
	}

	@Test
	void mapLeavesOutTheEdgeOfADeletedParent() throws Exception {
		// Deletes the parent task, using the task id read from its state row.
		mvc.perform(post("/task/deleteTask").param("pkid", jdbc.queryForObject(
				"SELECT task_id FROM task_state WHERE pkid = ?", String.class, parentState)));
		JsonNode graph = json(get("/task/taskstatemap/search"));
		// Only one node remains, and no edge is left pointing to the deleted parent.
		assertEquals(1, graph.get("nodes").size());
		assertEquals(0, graph.get("edges").size());
	}

	@Test
	void mapLinksEveryParentOfAListWrittenWithSpacesAfterTheCommas() throws Exception {
		String parent = jdbc.queryForObject("SELECT task_id FROM task_state WHERE pkid = ?", String.class, parentState);
		// The new tasks reuse the parent's flow.
		String flow = jdbc.queryForObject("SELECT flow_id FROM task WHERE pkid = ?", String.class, parent);
		String parents = parent;
		Set<String> edges = new HashSet<>();
		for (String name : new String[] { "二父", "三父" }) {
			String other = saveTask(name, dayGroup, flow, 0, "x", "", "");
			edges.add(insertState(other, "batch_1", Constant.TASK_STATE_SUCCESS_FINISHED));
			// Builds the parent list with a space after each comma; the graph must still link all
			// three parents.
			parents += ", " + other;
		}
		edges.add(parentState);
		// The child gets a name unused by other tasks, because saveTask reads keys back by name.
		String child = insertState(saveTask("三父作业", dayGroup, flow, 0, "x", "", parents), "batch_1", Constant.TASK_STATE_NOT_RUNNING);

		Set<String> from = new HashSet<>();
		// Keeps only the sources of edges into the new child state, so the original
		// parent-to-child edge is ignored.
		json(get("/task/taskstatemap/search")).get("edges").forEach(edge -> {
			if (edge.get("to").asText().equals(child)) {
				from.add(edge.get("from").asText());
			}
		});
		assertEquals(edges, from);
	}

	@Test
	void stopMarksForceStoppingAndRestartMarksNotRunning() throws Exception {
		String pkids = parentState + "," + childState;
		String answer = mvc.perform(post("/task/taskstate/stop").param("taskStatePkids", pkids)).andReturn().getResponse()
				.getContentAsString();
		// The reply is braces around comma-separated 'key': true entries. Cutting off the first
		// and last characters and splitting on commas gives the entries, which are compared as a
		// set because their order may vary.
		assertEquals(new HashSet<>(Arrays.asList("'" + parentState + "': true", "'" + childState + "': true")),
				new HashSet<>(Arrays.asList(answer.substring(1, answer.length() - 1).split(","))));
		assertEquals(Constant.TASK_STATE_FORCE_STOPPING, stateOf(parentState));
		assertEquals(Constant.TASK_STATE_FORCE_STOPPING, stateOf(childState));
		mvc.perform(post("/task/taskstate/restart").param("taskStatePkids", pkids));
		assertEquals(Constant.TASK_STATE_NOT_RUNNING, stateOf(parentState));
		assertEquals(Constant.TASK_STATE_NOT_RUNNING, stateOf(childState));
	}
}
