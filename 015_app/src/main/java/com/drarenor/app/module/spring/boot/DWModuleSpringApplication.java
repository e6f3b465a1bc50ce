/*
 * Starts a module's Spring Boot context from its primary classes, using initializers to give the
 * context the module name as its id and, optionally, a parent context.
 */
package com.drarenor.app.module.spring.boot;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 以 Spring Boot 方式建立的模块上下文: 以模块的主配置类启动, 父上下文为主框架的上下文
 */
public class DWModuleSpringApplication extends SpringApplication {

	public DWModuleSpringApplication(String moduleName, Class<?>... primarySources) {
		super(primarySources);
		// 模块名称作为上下文 id
		this.addInitializers((ConfigurableApplicationContext context) -> context.setId(moduleName));
	}

	public void setParentContext(ApplicationContext parentContext) {
		// Call this before run, since initializers act on the context that run creates; a null
		// parent adds nothing and leaves the context without a parent.
		if (parentContext != null) {
			this.addInitializers((ConfigurableApplicationContext context) -> context.setParent(parentContext));
		}
	}
}
