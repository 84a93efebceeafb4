/*
 * Turns a task's JSON parameters into a string map. Values written as ${date,pattern[,offset]} or
 * ${triggerDate,pattern[,offset]} are replaced by a formatted date: the current time for date, the
 * state's trigger time for triggerDate. One shared instance serves all callers.
 */
package com.renmefen.quartz.web.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renmefen.quartz.web.model.Task;
import com.renmefen.quartz.web.model.TaskState;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 作业自定义的格式化参数。
 * 
 * 通过系统参数格式化自定义参数
 */
public class TaskParamUtil {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private static TaskParamUtil taskParamUtil = new TaskParamUtil();
	
	//key:日期格式占位符  value:Calendar字段
	private static Map<String, Integer> calendarFieldMapping = new HashMap<String, Integer>();

	static {
		calendarFieldMapping.put("yyyy", Calendar.YEAR);
		calendarFieldMapping.put("MM", Calendar.MONTH);
		calendarFieldMapping.put("dd", Calendar.DAY_OF_MONTH);
		calendarFieldMapping.put("HH", Calendar.HOUR_OF_DAY);
		calendarFieldMapping.put("mm", Calendar.MINUTE);
		calendarFieldMapping.put("ss", Calendar.SECOND);
	}
	
	private TaskParamUtil(){
	}

	public static TaskParamUtil getUtil() {
		return taskParamUtil;
	}
	
	public Map<String, String> parse(TaskState taskState) {
		Map<String, String> map = new HashMap<String, String>();
		Task task = taskState.getTask();
		String jsonParam = task.getTaskParam();
		if(jsonParam == null || jsonParam.equals("") || jsonParam.equals("{}")){
			return map;
		}
		// Numbers and booleans are read as the text they are written in, so 5 stays "5".
		map = new Gson().fromJson(jsonParam, new TypeToken<Map<String, String>>(){}.getType());
		// Putting to an existing key only replaces its value, so updating entries while iterating
		// is allowed.
		for(Map.Entry<String,String> en : map.entrySet()){
			String key = en.getKey();
			String value = en.getValue();
			if(value.matches("\\s*\\$\\s*\\{\\s*date\\s*,.*")){
				// Example: "${date,yyyyMMdd,dd-1}" splits into date, yyyyMMdd and dd-1. The offset
				// splits on its sign into dd and 1, so the calendar moves back one day and
				// yesterday is formatted as yyyyMMdd.
				String[] values = value.replace("${", "").replace("}", "").split(",");
				
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date());
				// With no third part no offset is applied. An offset without a sign, or with a
				// code missing from the mapping, throws.
				if(values.length==3){
					String operator =  values[2].contains("-") ? "-" : "+";
					String[] parts = values[2].split("[+-]");
					int amount = Integer.valueOf(parts[1]);
					amount = "-".equals(operator) ? -amount : amount;
					cal.add(calendarFieldMapping.get(parts[0].trim()), amount);
				}
				value = new SimpleDateFormat(values[1]).format(cal.getTime());
				map.put(key, value);
			}
			if(value.matches("\\s*\\$\\s*\\{\\s*triggerDate\\s*,.*")){
				String[] values = value.replace("${", "").replace("}", "").split(",");
				
				Calendar cal = Calendar.getInstance();
				// Same syntax, but counted from the state's trigger time, so every run of one
				// batch resolves to the same date.
				cal.setTime(taskState.getTriggerTime());
				if(values.length==3){
					String operator =  values[2].contains("-") ? "-" : "+";
					String[] parts = values[2].split("[+-]");
					int amount = Integer.valueOf(parts[1]);
					amount = "-".equals(operator) ? -amount : amount;
					cal.add(calendarFieldMapping.get(parts[0].trim()), amount);
				}
				value = new SimpleDateFormat(values[1]).format(cal.getTime());
				map.put(key, value);
			}
		}
		return map;
	}
	
}
