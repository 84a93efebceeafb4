/*
 * Base class for integration tests. It runs the full application on a random port against a
 * MariaDB test schema, with MockMvc for in-process requests and JdbcTemplate for direct SQL. Each
 * test starts from empty tables and then builds its data by posting to the save endpoints. The
 * generated keys are read back by name, so names must be unique within a test.
 */
package com.renmefen.quartz.web;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The real context on the test database, emptied before each test, with helpers that save through
 * the endpoints.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT,
		properties = "spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/quartz_web_test?createDatabaseIfNotExist=true")
@AutoConfigureMockMvc
public abstract class QuartzWebTestSupport {

	@Autowired
	protected MockMvc mvc;

	@Autowired
	protected JdbcTemplate jdbc;

	@BeforeEach
	void emptyTables() {
		// Tables are emptied in this order: states, parent links, then tasks, then flows and
		// groups. This removes rows before the rows they may point to.
		for (String table : new String[] { "task_state", "task_tree_mapping", "task", "task_flow", "task_group" }) {
			jdbc.update("DELETE FROM " + table);
		}
	}

	/**
	 * Parses the body whatever the status, so a response that is not JSON makes readTree throw
	 * here.
	 */
	protected JsonNode json(MockHttpServletRequestBuilder request) throws Exception {
		String body = mvc.perform(request).andReturn().getResponse().getContentAsString();
		return new ObjectMapper().readTree(body);
	}

	protected String saveGroup(String name, int threadSize) throws Exception {
		mvc.perform(post("/task/taskGroupSave").param("groupName", name).param("threadSize", "" + threadSize))
				.andExpect(status().isOk());
		// queryForObject needs exactly one row, so this throws if the name is missing or shared by
		// two groups.
		return jdbc.queryForObject("SELECT pkid FROM task_group WHERE group_name = ?", String.class, name);
	}

	protected String saveFlow(String name, String trigger, int frequency) throws Exception {
		mvc.perform(post("/task/taskflowsave").param("flowName", name).param("flowTrigger", trigger)
				.param("flowFrequency", "" + frequency)).andExpect(status().isOk());
		return jdbc.queryForObject("SELECT pkid FROM task_flow WHERE flow_name = ?", String.class, name);
	}

	protected String saveTask(String name, String groupId, String flowId, int type, String processor, String param,
			String parentTaskId) throws Exception {
		// The flow goes as the nested taskFlow.pkid field, and parent ids go as one
		// comma-separated string.
		mvc.perform(post("/task/save").param("taskName", name).param("taskGroupPkid", groupId).param("taskFlow.pkid", flowId)
				.param("taskType", "" + type).param("taskProcessor", processor).param("taskParam", param)
				.param("parentTaskId", parentTaskId)).andExpect(status().isOk());
		return jdbc.queryForObject("SELECT pkid FROM task WHERE task_name = ?", String.class, name);
	}

	protected String insertState(String taskId, String batchNum, int state) {
		String pkid = UUID.randomUUID().toString();
		// Inserts the row directly, bypassing the controllers. It uses today's date as the copy
		// date and the current time as the trigger time.
		jdbc.update("INSERT INTO task_state (pkid, task_id, state, batch_num, copy_date, trigger_time) VALUES (?, ?, ?, ?, CURDATE(), NOW())",
				pkid, taskId, state, batchNum);
		return pkid;
	}

	protected int stateOf(String statePkid) {
		// Throws if no state row has this key.
		return jdbc.queryForObject("SELECT state FROM task_state WHERE pkid = ?", Integer.class, statePkid);
	}
}
