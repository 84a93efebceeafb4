/*
 * Eager singleton that loads quartz_config.properties from the classpath once, when the class
 * initializes. Any load error is swallowed, which leaves the properties empty, so every get
 * returns null or the given default.
 */
package com.renmefen.quartz.web.util;

import com.renmefen.common.beetl.ext.WebAppResourceLoaderEnhance;

import java.io.InputStream;
import java.util.Properties;

public class QuartzPropertiesUtil {

	private static QuartzPropertiesUtil instance = new QuartzPropertiesUtil();
	
	private String quartzConfigFile = "quartz_config.properties";
	
	private Properties props = new Properties();
	
	private QuartzPropertiesUtil(){
		try(InputStream in = WebAppResourceLoaderEnhance.class.getClassLoader().getResourceAsStream(quartzConfigFile)){
			props.load(in);
		}catch(Exception e){
		}
	}
	
	public static QuartzPropertiesUtil getInstance(){
		return instance;
	}
	
	public String get(String key, String defaultValue){
		return props.getProperty(key, defaultValue);
	}
	
	public String get(String key){
		return props.getProperty(key);
	}
	
	/**
	 * Prints the quartz.enable value, or null if the key is absent.
	 */
	public static void main(String[] args){
		String quartzEnable = QuartzPropertiesUtil.getInstance().get("quartz.enable");
		System.out.println(quartzEnable);
	}
	
}
