/*
 * Renders each HTML view through its controller and checks the markup for headings, form actions
 * and the values an edit form fills in. The edit tests first save a group, flow or task through
 * the endpoints, then look for its key and fields in the page.
 */
package com.renmefen.quartz.web.controller;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.renmefen.quartz.web.QuartzWebTestSupport;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

class PagesTest extends QuartzWebTestSupport {

	/**
	 * Requires status 200, then adds one contains-check per text. With no texts only the status is
	 * checked. The ResultActions is returned so callers can add expectations.
	 */
	private ResultActions page(MockHttpServletRequestBuilder request, String... texts) throws Exception {
		ResultActions result = mvc.perform(request).andExpect(status().isOk());
		for (String text : texts) {
			result.andExpect(content().string(containsString(text)));
		}
		return result;
	}

	@Test
	void everyViewRendersThroughItsController() throws Exception {
		page(get("/task/list"), "<h2>作业</h2>");
		// The given parent ids must come back inside single quotes.
		page(get("/task/parentlist").param("taskId", "c").param("parentTaskId", "a,b"), "<h2>父作业</h2>", "'a,b'");
		page(post("/task/add/showlayer"), "<h2>新增作业</h2>", "/task/save");
		// With an unknown key only the closing part of the heading is checked, which more than one
		// heading shares.
		page(post("/task/edit/showlayer").param("pkid", "none"), "作业</h2>");
		page(post("/task/otherAddTask/showlayer"), "<h2>新增作业</h2>");
		page(post("/task/other/showlayer"), "<h2>作业</h2>");
		page(get("/task/flow"), "<h2>作业流程</h2>");
		page(get("/task/list/showtaskflow"), "<h2>作业流程</h2>");
		page(get("/task/add/showtaskflow"), "<h2>新增作业流程</h2>", "/task/taskflowsave");
		page(get("/task/taskgroup"), "<h2>作业组</h2>");
		page(get("/task/list/showtaskGroup"), "<h2>作业组</h2>");
		page(get("/task/add/showtaskGroup"), "<h2>新增作业组</h2>", "/task/taskGroupSave");
		page(get("/task/taskstate"), "<h2>作业状态</h2>");
		page(get("/task/taskstatemap"), "<h2>作业关系图</h2>");
	}

	@Test
	void groupEditFormCarriesTheGroup() throws Exception {
		String pkid = saveGroup("夜间组", 7);
		page(get("/task/edit/showtaskGroup").param("pkid", pkid), "<h2>修改作业组</h2>", "value=\"" + pkid + "\"",
				"value=\"夜间组\"", "value=\"7\"", "/task/taskGroupUpdate");
	}

	@Test
	void flowEditFormCarriesTheFlow() throws Exception {
		// The frequency appears as value = '2' rather than inside an input attribute.
		String pkid = saveFlow("周流程", "0 0 2 ? * 1 *", 2);
		page(get("/task/edit/showtaskflow").param("pkid", pkid), "<h2>修改作业流程</h2>", "value=\"" + pkid + "\"",
				"value=\"周流程\"", "value=\"0 0 2 ? * 1 *\"", "value = '2'", "/task/taskflowupdate");
	}

	@Test
	void taskEditFormCarriesTheTask() throws Exception {
		String group = saveGroup("组", 1);
		String flow = saveFlow("流程", "0 0 1 * * ? *", 1);
		// The parent is saved first so that its key exists to pass as the child's parent.
		String parent = saveTask("父", group, flow, 0, "x", "", "");
		String pkid = saveTask("子", group, flow, 1, "/tmp/a.sh", "{\"d\":\"1\"}", parent);
		// The form must carry the key, the parent, the name, the processor, the parameter JSON
		// inside a textarea, the type, and the group and flow keys in quotes. The begin date field
		// is still empty at this point.
		page(post("/task/edit/showlayer").param("pkid", pkid), "<h2>修改作业</h2>", "value=\"" + pkid + "\"",
				"value=\"" + parent + "\"", "value=\"子\"", "value=\"/tmp/a.sh\"", "{\"d\":\"1\"}</textarea>", "value = '1'",
				"'" + group + "'", "'" + flow + "'", "/task/updateTask", "name=\"beginDateStr\" required value=\"\"");
		// Sets begin and end dates through the update endpoint; the next render must show both.
		mvc.perform(post("/task/updateTask").param("pkid", pkid).param("taskName", "子").param("taskGroupPkid", group)
				.param("taskFlow.pkid", flow).param("taskType", "1").param("taskProcessor", "/tmp/a.sh")
				.param("beginDateStr", "2026-01-02").param("endDateStr", "2026-12-31")).andExpect(status().isOk());
		page(post("/task/edit/showlayer").param("pkid", pkid), "name=\"beginDateStr\" required value=\"2026-01-02\"",
				"name=\"endDateStr\" required value=\"2026-12-31\"");
		// The add form must not contain the begin date field at all.
		page(post("/task/add/showlayer")).andExpect(content().string(not(containsString("beginDateStr"))));
	}
}
