/*
 * Boots the Spring Boot application with mappers scanned from the mapper package and Beetl HTML
 * views. When the quartz.enable property equals exactly "true", it also starts the task manager
 * loop and the task executor loop, each on its own thread.
 */
package com.renmefen.quartz.web;

import com.renmefen.quartz.web.util.QuartzPropertiesUtil;
import com.renmefen.quartz.web.util.TaskExecutor;
import com.renmefen.quartz.web.util.TaskManager;

import org.beetl.ext.spring.BeetlGroupUtilConfiguration;
import org.beetl.ext.spring.BeetlSpringViewResolver;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

import tk.mybatis.spring.annotation.MapperScan;

@SpringBootApplication
@MapperScan("com.renmefen.quartz.web.mapper")
public class QuartzWebApplication {

	public static void main(String[] args) {
		SpringApplication.run(QuartzWebApplication.class, args);
		// 启用调度时，在容器启动后各起一个线程运行作业复制与作业执行
		if ("true".equals(QuartzPropertiesUtil.getInstance().get("quartz.enable"))) {
			new Thread(() -> {
				try {
					// An InterruptedException is caught and ignored, so the thread simply ends.
					TaskManager.getTaskManager().start();
				} catch (InterruptedException e) {
				}
			}).start();
			new Thread(() -> {
				try {
					TaskExecutor.getTaskExecutor().start();
				} catch (InterruptedException e) {
				}
			}).start();
		}
	}

	/**
	 * 视图名对应类路径下的 templates/视图名.html
	 */
	@Bean
	public BeetlSpringViewResolver beetlViewResolver(BeetlGroupUtilConfiguration beetlConfig) {
		BeetlSpringViewResolver resolver = new BeetlSpringViewResolver();
		resolver.setConfig(beetlConfig);
		resolver.setSuffix(".html");
		resolver.setContentType("text/html;charset=UTF-8");
		return resolver;
	}

}
