/*
 * Stores the injected ApplicationContext in a static field so that code not created by Spring can
 * fetch beans through the shared holder.
 */
package com.renmefen.quartz.web.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 持有运行中的Spring容器，供非Spring管理的调度类取得bean
 */
@Component
public class SpringContextHolder implements ApplicationContextAware {

	/**
	 * This instance is created with new, not by Spring. It still works because the context field
	 * is static, but getBean throws NullPointerException if called before Spring sets the context.
	 */
	private static SpringContextHolder holder = new SpringContextHolder();

	private static ApplicationContext applicationContext;

	public static SpringContextHolder getHolder() {
		return holder;
	}

	@Override
	public void setApplicationContext(ApplicationContext context) throws BeansException {
		applicationContext = context;
	}

	public Object getBean(String name) {
		return applicationContext.getBean(name);
	}

	public <T> T getBean(Class<T> clazz) {
		return applicationContext.getBean(clazz);
	}

}
