/*
 * Manages task rows and their parent links: it pages and looks up tasks with their parent tasks
 * attached, inserts tasks, and updates or deletes them. One insert overload also adds a
 * not-started state row so the task can run at once. Parent links live in a separate tree-mapping
 * table, which saveTask, updateTask and deleteTaskByPkid keep in step through addTaskTreeMapping
 * and deleteTaskTreeMapping. A task's parents come from its comma-separated parentTaskId. Paging
 * and lookup expand that string into a second queryTaskList call and attach the results to the
 * child objects.
 */
package com.renmefen.quartz.web.service;

import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.renmefen.common.model.DtoImpl;
import com.renmefen.quartz.web.mapper.TaskMapper;
import com.renmefen.quartz.web.mapper.TaskStateMapper;
import com.renmefen.quartz.web.model.Constant;
import com.renmefen.quartz.web.model.Task;

import java.net.InetAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * 
 * task表相关操作service
 *
 */
@Service("qrtztaskservice")
public class TaskService {

	@Resource
	private TaskMapper taskMapper;
	
	@Resource
	private TaskStateMapper taskStateMapper;
	
	/**
	 * 分页查询task
	 * @param params
	 * @return
	 */
	public PageInfo<Task> queryTaskByPage(Map<String,Object> params) {
		
		//MyBatis物理分页（PageHelper）：拦截紧随其后的select查询，在sql后面加上limit,offset
		PageHelper.startPage(params);
		
		//查询
		List<Task> list = taskMapper.queryTaskList(params);
		
		// 拿到子任务对应父任务列表
		Map<String, List<Task>> childTasksByParentId = new HashMap<String, List<Task>>();
		
		// 拿到当前子任务所有父任务id列表
		Set<String> parentTaskIds = getParentTaskIds(list, childTasksByParentId);
		
		// 将当前子任务及父任务 组成任务树：父任务（含本页的任务）另行查询一层，不带其父任务，互为父任务时也不循环
		List<Task> parentTask = new ArrayList<Task>();
		// PageHelper applies only to the first select after startPage, so this second lookup is
		// not paged and fetches every listed parent.
		if (parentTaskIds.size() > 0) {
			Map<String, Object> parentParams = new HashMap<String, Object>();
			// The ids are joined with "','" as the separator, so {p1, p2} becomes p1','p2, the
			// same form findTaskByPkid builds. Set order is unspecified.
			parentParams.put("pkid", StringUtils.join(parentTaskIds, "','"));
			
			// 拿到父任务列表
			parentTask = taskMapper.queryTaskList(parentParams);
		}
		
		// 给每个子任务设置父任务
		for (Task t : parentTask) {
			// Each fetched parent is attached to every child on this page that listed its id.
			List<Task> childTask = childTasksByParentId.get(t.getPkid());
			if (childTask == null) {
				continue;
			}
			
			for (Task task : childTask) {
				task.addParentTask(t);
			}
		}
		
		//用PageInfo对结果进行包装
		return new PageInfo<Task>(list);
	}

	/**
	 * 拿到子任务对应父任务列表
	 * 
	 * @param list 子任务列表
	 * @param childTasksByParentId 父任务-子任务映射
	 * @return
	 */
	private Set<String> getParentTaskIds(List<Task> list, Map<String, List<Task>> childTasksByParentId) {
		// 子任务查询出来后，从子任务拿到父任务id列表
		Set<String> parentTaskIds = new HashSet<String>();
		// Fills childTasksByParentId as a side effect and returns the distinct parent ids. For
		// example, A with parentTaskId "p1,p2" and B with "p1" give the set {p1, p2} and the map
		// p1 to [A, B], p2 to [A].
		for (Task task : list) {
			String parentId = task.getParentTaskId();
			if (parentId == null) {
				continue;
			}
			
			// Splits on bare commas without trimming, so each piece is matched against pkids
			// exactly as written.
			String[] pids = parentId.split(",");
			for (String pid : pids) {
				parentTaskIds.add(pid);
				
				// The set drops repeated ids, but a child is appended once for each occurrence of
				// an id in its own string.
				List<Task> childTask = childTasksByParentId.get(pid);
				if (childTask == null) {
					childTask = new ArrayList<Task>();
					childTasksByParentId.put(pid, childTask);
				}
				
				childTask.add(task);
			}
		}
		
		return parentTaskIds;
	}
	
	/**
	 * 保存task信息，表单直接提交信息
	 * @param dto
	 * @return
	 */
	public int saveTask(DtoImpl dto) {
		
		//设置创建时间
		dto.put("createDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		
		// The dto's whole map is inserted as is, so the caller must already have put pkid and
		// parentTaskId in it. Mapping rows are written only when exactly one task row was
		// inserted.
		int result = taskMapper.saveTask(dto.getMap());
		
		if (result == 1) {
			Task task = new Task();
			task.setPkid(dto.getString("pkid"));
			task.setParentTaskId(dto.getString("parentTaskId"));
			
			addTaskTreeMapping(task);
		}
		
		return result;
	}
	
	/**
	 * 保存task信息
	 * @param task
	 * @return
	 */
	public int saveTask(Task task) {
		
		Map<String, Object> params = new HashMap<String, Object>();
		
		// A fresh UUID always replaces any caller-set pkid and stays on the passed task, so the
		// caller and addTaskTreeMapping see the new id. Task group and flow must be non-null,
		// since their pkids are read.
		task.setPkid(UUID.randomUUID().toString());
		
		//设置id
		params.put("pkid", task.getPkid());
		
		//设置任务名称
		params.put("taskName", task.getTaskName());
		
		//设置任务分组
		params.put("groupId", task.getTaskGroup().getPkid());
		
		//设置任务流向
		params.put("flowId", task.getTaskFlow().getPkid());
		
		//设置任务参数
		params.put("taskParam", task.getTaskParam());
		
		//设置任务类型
		params.put("taskType", task.getTaskType());
		
		//设置处理类
		params.put("taskProcessor", task.getTaskProcessor());
		
		//设置任务描述
		params.put("taskDesc", task.getTaskDesc());
		
		//设置创建时间
		params.put("createDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		
		int result = taskMapper.saveTask(params);
		
		if (result == 1) {
			addTaskTreeMapping(task);
		}
		
		return result;
	}
	
	/**
	 * 保存task信息，表单直接提交信息，并生成一条taskstate数据
	 * @param dto
	 * @return
	 * @throws Exception 
	 */
	public int saveRealTimeTask(DtoImpl dto) throws Exception {
		
		// Name, parameter, processor and description come from the dto, and the type is fixed to
		// the class type. The overload called below replaces the pkid with a new UUID and sets the
		// real-time group and flow.
		Task task = new Task();
		task.setPkid(dto.getString("pkid"));
		
		//设置任务名称
		task.setTaskName(dto.getString("taskName"));
		
		//设置任务参数
		task.setTaskParam(dto.getString("taskParam"));
		
		//设置任务类型
		task.setTaskType(Constant.TASK_TYPE_CLASS);
		
		//设置任务处理类
		task.setTaskProcessor(dto.getString("taskProcessor"));
		
		//设置任务描述
		task.setTaskDesc(dto.getString("taskDesc"));
		
		return this.saveRealTimeTask(task);
	}
	
	/**
	 * 保存task信息，并生成一条taskstate数据
	 * @param task
	 * @return
	 * @throws Exception 
	 */
	public int saveRealTimeTask(Task task) throws Exception {
		
		Map<String, Object> params = new HashMap<String, Object>();
		
		// Same fresh-UUID rule as saveTask(Task), but no tree mapping is written, and group and
		// flow are fixed real-time constants.
		task.setPkid(UUID.randomUUID().toString());
		
		//设置id
		params.put("pkid", task.getPkid());
		
		//设置任务名称
		params.put("taskName", task.getTaskName());
		
		//设置固定的任务分组
		params.put("groupId", TaskGroupService.REALTIME_TASK_GROUP_ID);
		
		//设置固定的任务流向
		params.put("flowId", TaskFlowService.REALTIME_TASK_FLOW_ID);
		
		//设置任务参数
		params.put("taskParam", task.getTaskParam());
		
		//设置任务类型
		params.put("taskType", task.getTaskType());
		
		//设置处理类
		params.put("taskProcessor", task.getTaskProcessor());
		
		//设置任务描述
		params.put("taskDesc", task.getTaskDesc());
		
		//设置创建时间
		params.put("createDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		
		int taskResult = taskMapper.saveTask(params);
		
		int stateResult = 0;
		
		// The state row is written only after the task row exists, so it can carry the new task
		// id. It gets a fixed batch number, today as its batch date, now as its trigger time, and
		// this host's address as worker ip. Looking up that address is where the declared
		// Exception can arise.
		if (taskResult == 1) {
			Map<String, Object> stateParams = new HashMap<String, Object>();
			
			//设置id
			stateParams.put("pkid", UUID.randomUUID().toString());
			
			//设置任务id
			stateParams.put("taskId", task.getPkid());
			
			//设置任务状态：未开始
			stateParams.put("state", Constant.TASK_STATE_NOT_RUNNING);
			
			//设置批次号
			stateParams.put("batchNum", "realtime_1");
			
			//设置批次时间
			stateParams.put("copyDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
			
			//设置触发时间
			stateParams.put("triggerTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			
			//设置执行机器ip
			stateParams.put("workerIp", InetAddress.getLocalHost().getHostAddress());
			
			//设置描述
			stateParams.put("stateDesc", "实时执行作业");
			
			//生成taskstate数据
			stateResult = taskStateMapper.insertTaskState(stateParams);
		}
		
		// Returns 1 only when each insert affected exactly one row. If the task is inserted but
		// the state count is 0, the result is 0.
		return taskResult == 1 && stateResult == 1 ? 1 : 0;
	}
	
	/**
	 * 根据id删除task
	 * @param pkid
	 * @return
	 */
	public int deleteTaskByPkid(String pkid) {
		deleteTaskTreeMapping(pkid);
		
		return taskMapper.deleteTaskByPkid(pkid);
	}

	/**
	 * 根据pkid查询task
	 * @param pkid
	 * @return
	 */
	public Task findTaskByPkid(String pkid) {
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("pkid", pkid);
		
		List<Task> tasks = taskMapper.queryTaskList(params);
		
		// No match and more than one match both give null.
		if (tasks == null || tasks.size() != 1) {
			return null;
		}
		
		Task task = tasks.get(0);
		String parentTaskId = task.getParentTaskId();
		// With one argument, isNoneEmpty is true for any non-empty string. Commas become "','", so
		// "p1,p2" becomes p1','p2, and any spaces around commas are kept.
		if (StringUtils.isNoneEmpty(parentTaskId)) {
			params = new HashMap<String, Object>();
			params.put("pkid", parentTaskId.replace(",", "','"));
			
			List<Task> parentTasks = taskMapper.queryTaskList(params);
			task.setParentTask(parentTasks);
		}
		
		return task;
	}

	/**
	 * 更新task
	 * @param task
	 * @return
	 * @throws ParseException
	 */
	public int updateTask(Task task) throws ParseException {
		// Links are rebuilt by deleting all of the task's mapping rows and then adding one row per
		// id in its current parentTaskId. An empty parentTaskId leaves the task with no links.
		// Only the task update's row count is returned.
		deleteTaskTreeMapping(task.getPkid());
		
		addTaskTreeMapping(task);
		
		return taskMapper.updateTaskByPkId(task);
	}
	
	/**
	 * 根据任务号 删除子任务与父任务对应关系
	 * 
	 * @param taskId
	 * @return
	 */
	public int deleteTaskTreeMapping(String taskId) {
		return taskMapper.deleteTaskTreeMapping(taskId);
	}
	
	/**
	 * 根据父任务号 增加子任务与父任务对应关系
	 * 
	 * @param task
	 * @return
	 */
	public int addTaskTreeMapping(Task task) {
		List<Map<String, String>> taskTreeMappingList = new ArrayList<Map<String, String>>();
		
		String taskId = task.getPkid();
		String parentTaskIds = task.getParentTaskId();
		
		// Null or empty parents insert nothing and return 0 without calling the mapper.
		if (StringUtils.isEmpty(parentTaskIds)) {
			return 0;
		}
		
		// Trims the whole string and splits on commas with any surrounding spaces, so " p1 , p2"
		// gives p1 and p2. Each id becomes one mapping row with its own UUID.
		String[] parentTaskIdArray = parentTaskIds.trim().split("\\s*,\\s*");
		for (int i = 0; i < parentTaskIdArray.length; i++) {
			Map<String, String> treeItem = new HashMap<String, String>();
			
			treeItem.put("pkid", UUID.randomUUID().toString());
			treeItem.put("task_id", taskId);
			treeItem.put("parent_id", parentTaskIdArray[i]);
			
			taskTreeMappingList.add(treeItem);
		}
		
		return taskMapper.addTaskTreeMapping(taskTreeMappingList);
	}
	
}
