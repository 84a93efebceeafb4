/*
 * Saves a group, a flow and a parent task through the support helpers, then saves a child task
 * through the qualified TaskService bean from a DtoImpl of column values and reads it back. The
 * saved task must link to the same group and list the parent by name.
 */
package com.renmefen.quartz.web.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renmefen.common.model.DtoImpl;
import com.renmefen.quartz.web.QuartzWebTestSupport;
import com.renmefen.quartz.web.model.Task;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

class TaskServiceTest extends QuartzWebTestSupport {

	@Autowired
	@Qualifier("qrtztaskservice")
	private TaskService taskService;

	/** As another module saves a task: a DtoImpl holding the columns and the parents. */
	@Test
	void taskFromADtoIsSavedWithItsParents() throws Exception {
		String group = saveGroup("g", 1);
		String flow = saveFlow("f", "0 0 1 * * ? *", 1);
		String parent = saveTask("parent", group, flow, 0, "x", "", "");
		// The pkid is chosen here so the task can be found again after the save.
		String pkid = UUID.randomUUID().toString();
		DtoImpl dto = new DtoImpl();
		dto.put("pkid", pkid);
		dto.put("taskName", "child");
		dto.put("groupId", group);
		dto.put("flowId", flow);
		dto.put("taskType", 0);
		dto.put("taskProcessor", TestJavaTaskService.class.getName());
		dto.put("parentTaskId", parent);

		assertEquals(1, taskService.saveTask(dto));
		Task task = taskService.findTaskByPkid(pkid);
		assertEquals(group, task.getTaskGroup().getPkid());
		assertEquals("parent", task.getParentTask().get(0).getTaskName());
	}
}
