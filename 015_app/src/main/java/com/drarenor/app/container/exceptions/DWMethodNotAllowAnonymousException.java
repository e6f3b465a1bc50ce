/*
 * Signals that the requested method may not be called anonymously, identified by module, service,
 * method name and comma-joined parameter names, with a message from the application resource
 * bundle under code 10004.
 */
package com.drarenor.app.container.exceptions;

import com.drarenor.app.container.DWParameters;
import com.drarenor.app.resource.DWApplicationMessageResourceBundleUtils;

/**
 * 容器找不到允许匿名调用的方法
 *
 */
public class DWMethodNotAllowAnonymousException extends DWException {
	
	private static final String ERROR_CODE = "10004";
	
	@Override
	public String getErrorCode() {
		return ERROR_CODE;
	}
	

	public DWMethodNotAllowAnonymousException() {}

	public DWMethodNotAllowAnonymousException(String moduleName, String serviceName, String methodName, DWParameters parameters) {
		// Java evaluates createMessage before the array argument, so a null parameters object
		// fails there with IllegalArgumentException instead of reaching parameters.getNames().
		// Parameter names a and b are reported as "a,b".
		super(ERROR_CODE, createMessage(moduleName, serviceName, methodName, parameters), new String[]{moduleName, serviceName, methodName, String.join(",", parameters.getNames())});
	}

	private static String createMessage(String moduleName, String serviceName, String methodName, DWParameters parameters) {
		if (moduleName == null) throw new IllegalArgumentException();
		if (serviceName == null) throw new IllegalArgumentException();
		if (methodName == null) throw new IllegalArgumentException();
		if (parameters == null) throw new IllegalArgumentException();
		return DWApplicationMessageResourceBundleUtils.getApplicationResourceBundle(ERROR_CODE, "10004",
				moduleName, serviceName, methodName, String.join(",", parameters.getNames()));
	}
	
}
