/*
 * Describes one method for listing: its parameters are split into plain parameters and file
 * parameters (those typed DWFile), while allParameters keeps both in the order they were added.
 * refreshInfo, which ServiceInfo calls when the method is added, builds signature and displayName
 * from that combined list; for example name "save" with parameter a and file f, not anonymous,
 * gives "(a, f)$" and "save(a, f)$", with "[M]" appended for a mock method.
 */
package com.drarenor.app.service.pojo;

import com.drarenor.app.container.DWMethod;
import com.drarenor.app.container.local.mock.DWMockMethod;
import com.drarenor.app.service.DWFile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MethodInfo implements Serializable {
	private String name;
	private String method;
	private boolean isMock;
	private boolean allowAnonymous;
	private String description = null;
	/**
	 * Only refreshInfo reads this list, and it is left out of serialization, so only signature and
	 * displayName carry its result onward.
	 */
	private transient List<String> allParameters = new ArrayList<String>();
	private List<String> parameters = new ArrayList<String>();
	private List<String> files = new ArrayList<String>();
	private String signature;
	private String displayName;

	public MethodInfo() {
	}

	public MethodInfo(DWMethod dwMethod) {
		this(dwMethod.getMethodName(), dwMethod.allowAnonymous());

		Map<String, Class<?>> parameters = dwMethod.getParameterInfo();
		for (Map.Entry<String, Class<?>> item : parameters.entrySet()) {
			String parameterName = item.getKey();
			boolean isFile = (item.getValue() == DWFile.class);
			if (isFile) {
				this.addFile(parameterName);
			} else {
				this.addParameter(parameterName);
			}
		}

		// Mock methods take their mock info as description and later get the "[M]" suffix in
		// displayName.
		isMock = DWMockMethod.class.isInstance(dwMethod);
		if (isMock) {
			description = ((DWMockMethod) dwMethod).getMockInfo();
		}
	}

	public MethodInfo(String name, boolean allowAnonymous) {
		if (name == null || name.isEmpty()) {
			throw new IllegalArgumentException("name is null or empty!");
		}
		this.name = name;
		this.method = name;
		this.allowAnonymous = allowAnonymous;

	}

	public String getName() {
		return name;
	}

	public void addParameter(String name) {
		this.parameters.add(name);
		this.allParameters.add(name);
	}

	public void addFile(String name) {
		this.files.add(name);
		this.allParameters.add(name);
	}

	protected void refreshInfo() {
		// signature
		StringBuilder info = new StringBuilder();
		info.append("(").append(StringUtils.join(this.allParameters, ", "))
				.append(")");
		String token = (true == this.allowAnonymous) ? "" : "$";
		this.signature = info.toString() + token;

		// displayName
		this.displayName = this.name + this.signature;

		// mock info
		if (this.isMock) {
			this.displayName += "[M]";
		}
	}

}
