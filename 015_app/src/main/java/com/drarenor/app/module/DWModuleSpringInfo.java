/*
 * Describes how a module's Spring context is to be built: from XML config names or, when primary
 * classes are set, as a Spring Boot application.
 */
package com.drarenor.app.module;

import java.util.Arrays;

/**
 * 模块的 Spring 设置: XML 配置档名称, 或 Spring Boot 方式模块的主配置类(primary source)
 */
public class DWModuleSpringInfo {

	private final String moduleName;
	private String[] configs;
	private Class<?>[] appPrimarySource;

	public DWModuleSpringInfo(String moduleName) {
		this.moduleName = moduleName;
	}

	public void setConfigs(String[] configs) {
		this.configs = configs;
	}

	public void setAppPrimarySource(Class<?>[] appPrimarySource) {
		this.appPrimarySource = appPrimarySource;
	}

	public Class<?>[] getAppPrimarySource() {
		return this.appPrimarySource;
	}

	/**
	 * 模块有 Spring Boot 主配置类时, 以 Spring Boot 应用方式建立模块上下文
	 */
	public boolean isModuleSpringApplication() {
		// Null and empty arrays both count as no primary class, so a module given only XML configs
		// returns false; the two fields are set independently, and this test alone picks the mode.
		return this.appPrimarySource != null && this.appPrimarySource.length > 0;
	}

	@Override
	public String toString() {
		return "DWModuleSpringInfo[" + this.moduleName + ", configs=" + Arrays.toString(this.configs)
				+ ", primarySources=" + Arrays.toString(this.appPrimarySource) + "]";
	}
}
