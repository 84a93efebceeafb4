/*
 * Exercises the task endpoints against the database: it saves tasks with a group, flow, parameters
 * and parent ids, then reads them back through the paged JSON list. The tests check that parents
 * come back both as the comma-separated id string and as full parent objects. They also cover
 * deletes, two tasks that are each other's parent, and paging.
 */
package com.renmefen.quartz.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.fasterxml.jackson.databind.JsonNode;
import com.renmefen.quartz.web.QuartzWebTestSupport;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TaskControllerTest extends QuartzWebTestSupport {

	private String group;
	private String flow;

	@BeforeEach
	void groupAndFlow() throws Exception {
		// Runs after the base class empties the tables, because JUnit calls superclass BeforeEach
		// methods first; every test gets a group of size 2 and one flow.
		group = saveGroup("组", 2);
		flow = saveFlow("流程", "0 0 1 * * ? *", 1);
	}

	/** The task list as the page asks for it: the name URL-encoded once more than the server decodes. */
	private JsonNode list(String taskName, int pageNum, int pageSize) throws Exception {
		return json(get("/task/tasklist").param("pageNum", "" + pageNum).param("pageSize", "" + pageSize)
				.param("taskName", java.net.URLEncoder.encode(taskName, "UTF-8")));
	}

	@Test
	void taskIsSavedWithGroupFlowParametersAndTwoParents() throws Exception {
		String a = saveTask("父甲", group, flow, 0, "x", "", "");
		String b = saveTask("父乙", group, flow, 0, "x", "", "");
		saveTask("子作业", group, flow, 1, "/tmp/s.sh", "{\"day\":\"1\"}", a + "," + b);

		// The search term is the first two characters of the child's name, so matching is by part
		// of the name.
		JsonNode task = list("子作", 1, 10).get("list").get(0);
		assertEquals("组", task.get("taskGroup").get("groupName").asText());
		assertEquals(2, task.get("taskGroup").get("threadSize").asInt());
		assertEquals("0 0 1 * * ? *", task.get("taskFlow").get("flowTrigger").asText());
		assertEquals("{\"day\":\"1\"}", task.get("taskParam").asText());
		// Compared as sets because the test fixes no order for the stored ids or for the parent
		// objects.
		assertEquals(new HashSet<>(Arrays.asList(a, b)), new HashSet<>(Arrays.asList(task.get("parentTaskId").asText().split(","))));
		assertEquals(new HashSet<>(Arrays.asList("父甲", "父乙")), new HashSet<>(Arrays.asList(
				task.get("parentTask").get(0).get("taskName").asText(), task.get("parentTask").get(1).get("taskName").asText())));
	}

	/** The names of each listed task's parents, by task name, as the page reads them. */
	private Map<String, Set<String>> parentNames(JsonNode page) {
		Map<String, Set<String>> names = new HashMap<>();
		for (JsonNode task : page.get("list")) {
			Set<String> parents = new HashSet<>();
			// path yields a missing node for a task without parents, and its forEach does nothing,
			// so that task maps to an empty set.
			task.path("parentTask").forEach(parent -> parents.add(parent.get("taskName").asText()));
			// Keyed by task name, so names must be unique within a page.
			names.put(task.get("taskName").asText(), parents);
		}
		return names;
	}

	@Test
	void everyListedTaskCarriesItsParentsInFull() throws Exception {
		String a = saveTask("甲", group, flow, 0, "x", "", "");
		String b = saveTask("乙", group, flow, 1, "/tmp/b.sh", "", a);
		saveTask("丁", group, flow, 0, "x", "", a + "," + b);

		Map<String, Set<String>> parents = parentNames(list("", 1, 10));
		assertEquals(new HashSet<>(), parents.get("甲"));
		assertEquals(new HashSet<>(Arrays.asList("甲")), parents.get("乙"));
		assertEquals(new HashSet<>(Arrays.asList("甲", "乙")), parents.get("丁"));

		// Deleting the shared parent must remove it from the list and from the last task's
		// parents, leaving only the other parent.
		mvc.perform(post("/task/deleteTask").param("pkid", a));
		parents = parentNames(list("", 1, 10));
		assertEquals(new HashSet<>(Arrays.asList("乙", "丁")), parents.keySet());
		assertEquals(new HashSet<>(Arrays.asList("乙")), parents.get("丁"));
	}

	@Test
	void tasksThatAreEachOthersParentsAreListedOnOnePageAndOnTwo() throws Exception {
		String a = saveTask("甲", group, flow, 0, "x", "", "");
		String b = saveTask("乙", group, flow, 0, "x", "", a);
		// Makes the second task the first one's parent, so each task is the other's parent; the
		// list must still render this cycle.
		mvc.perform(post("/task/updateTask").param("pkid", a).param("taskName", "甲").param("taskGroupPkid", group)
				.param("taskFlow.pkid", flow).param("taskType", "0").param("taskProcessor", "x").param("parentTaskId", b));

		Map<String, Set<String>> parents = parentNames(list("", 1, 10));
		assertEquals(new HashSet<>(Arrays.asList("乙")), parents.get("甲"));
		assertEquals(new HashSet<>(Arrays.asList("甲")), parents.get("乙"));
		// Two pages of one task each must give the same parents as one page holding both. This
		// shows a parent is still filled in when it sits on another page.
		Map<String, Set<String>> paged = parentNames(list("", 1, 1));
		paged.putAll(parentNames(list("", 2, 1)));
		assertEquals(parents, paged);
	}

	@Test
	void taskListIsPaged() throws Exception {
		for (String name : new String[] { "t1", "t2", "t3" }) {
			saveTask(name, group, flow, 0, "x", "", "");
		}
		// Page 2 with size 2 over three tasks holds only the third task, while the total still
		// counts all three.
		JsonNode page = list("", 2, 2);
		assertEquals(3, page.get("total").asInt());
		assertEquals(1, page.get("list").size());
	}

	@Test
	void updateChangesTheTaskAndItsParents() throws Exception {
		String a = saveTask("a", group, flow, 0, "x", "", "");
		String b = saveTask("b", group, flow, 0, "x", "", "");
		String c = saveTask("c", group, flow, 0, "x", "", a);
		mvc.perform(post("/task/updateTask").param("pkid", c).param("taskName", "c2").param("taskGroupPkid", group)
				.param("taskFlow.pkid", flow).param("taskType", "1").param("taskProcessor", "/tmp/c.sh").param("parentTaskId", b))
				.andExpect(jsonPath("$.success").value(true));
		JsonNode task = list("c2", 1, 10).get("list").get(0);
		// The single new parent replaces the old one instead of being added to it.
		assertEquals(b, task.get("parentTaskId").asText());
		assertEquals("/tmp/c.sh", task.get("taskProcessor").asText());
	}

	@Test
	void deleteRemovesTheTaskAndItsParentLinks() throws Exception {
		String a = saveTask("a", group, flow, 0, "x", "", "");
		String c = saveTask("c", group, flow, 0, "x", "", a);
		mvc.perform(post("/task/deleteTask").param("pkid", c)).andExpect(jsonPath("$.success").value(true));
		// No parent link rows remain after the child is deleted.
		assertEquals(0, (int) jdbc.queryForObject("SELECT COUNT(*) FROM task_tree_mapping", Integer.class));
		assertEquals(1, list("", 1, 10).get("total").asInt());
		// Deleting the same key a second time reports false.
		mvc.perform(post("/task/deleteTask").param("pkid", c)).andExpect(jsonPath("$.success").value(false));
	}
}
