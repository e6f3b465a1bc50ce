/*
 * Named top level of the module, service and method tree; services are appended in call order, and
 * a null or empty name or a null service throws IllegalArgumentException.
 */
package com.drarenor.app.service.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ModuleInfo implements Serializable {
	private String name;
	private List<ServiceInfo> serviceList = new ArrayList<ServiceInfo>();

	/**
	 * Leaves name null.
	 */
	public ModuleInfo() {
	}

	public ModuleInfo(String name) {
		if (name == null || name.isEmpty()) {
			throw new IllegalArgumentException("name is null or empty!");
		}
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addServiceInfo(ServiceInfo serviceInfo) {
		if (serviceInfo == null) {
			throw new IllegalArgumentException("serviceInfo is null!");
		}
		this.serviceList.add(serviceInfo);
	}
}
