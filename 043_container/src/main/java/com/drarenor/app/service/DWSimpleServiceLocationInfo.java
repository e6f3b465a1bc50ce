/*
 * A location built from a header, a method name and parameters; the group and service name are
 * read from the header on each call, so the header must be non-null.
 */
package com.drarenor.app.service;

import com.drarenor.app.container.DWHeader;
import com.drarenor.app.container.DWParameters;

/**
 * 以 Header、方法名稱與參數描述的服務位置
 */
public class DWSimpleServiceLocationInfo implements DWServiceLocationInfo {

	private final DWHeader header;
	private final String methodName;
	private final DWParameters parameters;

	public DWSimpleServiceLocationInfo(DWHeader header, String methodName, DWParameters parameters) {
		this.header = header;
		this.methodName = methodName;
		this.parameters = parameters;
	}

	@Override
	public String getGroup() {
		// The header's module name serves as the group.
		return this.header.getModuleName();
	}

	public String getServiceName() {
		return this.header.getServiceName();
	}

	public String getMethodName() {
		return this.methodName;
	}

	public DWParameters getParameters() {
		return this.parameters;
	}
}
