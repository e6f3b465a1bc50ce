/*
 * Immutable description of one call: module, service, method and a parameter map, all set once in
 * the constructor and read back through getters. The map is stored by reference, so later changes
 * the caller makes to it show through getParameters.
 */
package com.drarenor.app.container;

import java.util.Map;

/**
 * 物件代理程式: 指定要執行的 Module.Service.Method 與其參數
 */
public class DWCommand {

	private final String moduleName;
	private final String serviceName;
	private final String methodName;
	private final Map<String, Object> parameters;

	public DWCommand(String moduleName, String serviceName, String methodName, Map<String, Object> parameters) {
		this.moduleName = moduleName;
		this.serviceName = serviceName;
		this.methodName = methodName;
		this.parameters = parameters;
	}

	public String getModuleName() {
		return this.moduleName;
	}

	public String getServiceName() {
		return this.serviceName;
	}

	public String getMethodName() {
		return this.methodName;
	}

	public Map<String, Object> getParameters() {
		return this.parameters;
	}
}
