/*
 * Registers, only in modular mode, the two Spring helper beans for the application-layer context
 * and the per-module contexts, and fixes the order in which they are created with DependsOn.
 */
package com.drarenor.app.autoconfigure;

import com.drarenor.app.autoconfigure.condition.DWModularModeCondition;
import com.drarenor.app.common.DWApplicationSpringUtils;
import com.drarenor.app.module.spring.DWModuleSpringUtils;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/**
 * 模块化模式的 Spring 工具: 应用层的 Spring 容器(spring-application.xml, 以本程序的容器为父容器)
 * 与各模块的 Spring 容器(以应用层容器为父容器). 模块与应用层的配置类须在这之前注册
 * (DWModularPropertySourceAutoConfiguration 排在本配置之前, 并在它的建构子里注册).
 * 服务容器须在 dw-module-spring-utils 之后建立, 模块的服务才建在模块的 Spring 容器里.
 */
@Configuration
@Conditional(DWModularModeCondition.class)
@AutoConfigureAfter(DWSpringContextUtilsAutoConfiguration.class)
public class UtilitiesAutoConfiguration {

	/**
	 * Created only after the bean dw-spring-context-utils and the modular property source
	 * configuration exist, so the parent context and the registered configuration classes are
	 * ready first.
	 */
	@Bean("dw-application-spring-utils")
	@DependsOn({"dw-spring-context-utils", "com.drarenor.app.autoconfigurer.DWModularPropertySourceAutoConfiguration"})
	public DWApplicationSpringUtils applicationSpringUtils() {
		return new DWApplicationSpringUtils();
	}

	/**
	 * This DependsOn keeps the module helper behind the application-layer helper; without it
	 * Spring could create the two beans in either order, before the parent for module contexts
	 * exists.
	 */
	@Bean("dw-module-spring-utils")
	@DependsOn("dw-application-spring-utils")
	public DWModuleSpringUtils moduleSpringUtils() {
		return new DWModuleSpringUtils();
	}
}
