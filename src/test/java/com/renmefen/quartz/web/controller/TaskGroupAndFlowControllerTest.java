/*
 * Covers save, paged listing, search by a Chinese name, update and delete for groups and for
 * flows. Name searches go over real HTTP to the random port, so they test how the server decodes a
 * UTF-8 query string. Other requests use MockMvc. The last test checks that a flow without a
 * trigger is refused with a server error that carries the message, and that nothing is stored.
 */
package com.renmefen.quartz.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renmefen.quartz.web.QuartzWebTestSupport;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;

class TaskGroupAndFlowControllerTest extends QuartzWebTestSupport {

	/**
	 * Receives the random port the test server was started on.
	 */
	@LocalServerPort
	private int port;

	/** The list as a browser asks for it: a UTF-8 name in the query string of a real request. */
	private JsonNode listOverHttp(String path, String nameParam, String name) throws Exception {
		// URI.create uses the string as given, so the name reaches the server percent-encoded
		// exactly once.
		URI uri = URI.create("http://localhost:" + port + path + "?pageNum=1&pageSize=10&" + nameParam + "="
				+ URLEncoder.encode(name, "UTF-8"));
		return new ObjectMapper().readTree(new RestTemplate().getForObject(uri, String.class));
	}

	@Test
	void groupsAreSavedAndListedPagedAndByChineseName() throws Exception {
		saveGroup("夜间作业组", 3);
		saveGroup("other", 1);
		// Page 2 with size 1 over two groups: the total is 2 and the page holds one row.
		mvc.perform(get("/task/taskgrouplist").param("pageNum", "2").param("pageSize", "1"))
				.andExpect(jsonPath("$.total").value(2)).andExpect(jsonPath("$.list.length()").value(1));
		// The search term is part of one group's name, so the other group is left out.
		JsonNode found = listOverHttp("/task/taskgrouplist", "groupName", "夜间");
		assertEquals(1, found.get("total").asInt());
		assertEquals("夜间作业组", found.get("list").get(0).get("groupName").asText());
		assertEquals(3, found.get("list").get(0).get("threadSize").asInt());
	}

	@Test
	void groupIsUpdated() throws Exception {
		String pkid = saveGroup("g", 1);
		mvc.perform(post("/task/taskGroupUpdate").param("pkid", pkid).param("groupName", "g2").param("threadSize", "5")
				.param("groupDesc", "d")).andExpect(jsonPath("$.success").value(true));
		// The row is read back by its new name, so this shows that both the rename and the size
		// change were written.
		assertEquals(5, (int) jdbc.queryForObject("SELECT thread_size FROM task_group WHERE group_name = 'g2'", Integer.class));
	}

	@Test
	void groupIsDeletedAndAnUnknownOneIsAnError() throws Exception {
		String pkid = saveGroup("g", 1);
		mvc.perform(get("/task/taskGroupdelete").param("pkid", pkid)).andExpect(jsonPath("$.success").value(true));
		// A second delete finds nothing and answers false rather than failing.
		mvc.perform(get("/task/taskGroupdelete").param("pkid", pkid)).andExpect(jsonPath("$.success").value(false));
	}

	@Test
	void flowsAreSavedAndListedPagedAndByChineseName() throws Exception {
		saveFlow("日终流程", "0 0 1 * * ? *", 1);
		saveFlow("other", "0 0 2 * * ? *", 2);
		mvc.perform(get("/task/flowlist").param("pageNum", "1").param("pageSize", "1"))
				.andExpect(jsonPath("$.total").value(2)).andExpect(jsonPath("$.list.length()").value(1));
		JsonNode found = listOverHttp("/task/flowlist", "flowName", "日终");
		assertEquals(1, found.get("total").asInt());
		assertEquals("0 0 1 * * ? *", found.get("list").get(0).get("flowTrigger").asText());
		// No copy flag was posted, so a new flow's flag reads zero.
		assertEquals(0, found.get("list").get(0).get("flowCopyFlag").asInt());
	}

	@Test
	void flowIsUpdated() throws Exception {
		String pkid = saveFlow("f", "0 0 1 * * ? *", 1);
		mvc.perform(post("/task/taskflowupdate").param("pkid", pkid).param("flowName", "f2").param("flowTrigger", "0 0 3 * * ? *")
				.param("flowFrequency", "3")).andExpect(jsonPath("$.success").value(true));
		// Matching on the new name and frequency 3 as well proves that all three fields were
		// written.
		assertEquals("0 0 3 * * ? *", jdbc.queryForObject("SELECT flow_trigger FROM task_flow WHERE flow_name = 'f2' AND flow_frequency = 3", String.class));
	}

	@Test
	void flowIsDeletedAndAnUnknownOneIsAnError() throws Exception {
		String pkid = saveFlow("f", "0 0 1 * * ? *", 1);
		mvc.perform(post("/task/taskflowdelete").param("pkid", pkid)).andExpect(jsonPath("$.success").value(true));
		mvc.perform(post("/task/taskflowdelete").param("pkid", pkid)).andExpect(jsonPath("$.success").value(false));
	}

	@Test
	void flowWithoutTriggerIsRefusedWithItsMessage() {
		// Only the name is sent; there is no trigger.
		URI uri = URI.create("http://localhost:" + port + "/task/taskflowsave?flowName=f");
		// RestTemplate's default error handler throws HttpServerErrorException on a 5xx status,
		// which is what this test expects.
		HttpServerErrorException refused = assertThrows(HttpServerErrorException.class,
				() -> new RestTemplate().postForObject(uri, null, String.class));
		// The body is decoded as UTF-8 because the message is not ASCII.
		assertTrue(refused.getResponseBodyAsString(StandardCharsets.UTF_8).contains("流程名或触发配置不能为空"));
		// The refused request must leave the flow table empty.
		assertEquals(0, (int) jdbc.queryForObject("SELECT COUNT(*) FROM task_flow", Integer.class));
	}
}
