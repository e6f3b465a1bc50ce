/*
 * Named group of MethodInfo entries within a module, rejecting null or empty names and null
 * methods.
 */
package com.drarenor.app.service.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ServiceInfo implements Serializable {
	private String name;
	private List<MethodInfo> methodList = new ArrayList<MethodInfo>();

	public ServiceInfo() {
	}

	public ServiceInfo(String name) {
		if (name == null || name.isEmpty()) {
			throw new IllegalArgumentException("name is null or empty!");
		}
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addMethodInfo(MethodInfo methodInfo) {
		if (methodInfo == null) {
			throw new IllegalArgumentException("methodInfo is null!");
		}
		// Run here so each listed method's signature and displayName reflect the parameters added
		// before this call; parameters added afterwards are not reflected.
		methodInfo.refreshInfo();
		this.methodList.add(methodInfo);
	}
}
