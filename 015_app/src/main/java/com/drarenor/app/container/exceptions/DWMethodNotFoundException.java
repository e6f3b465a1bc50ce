/*
 * Signals that a service has no method matching the requested name and parameters. The constructor
 * checks all four arguments and builds a localized message under code 11005. It also hands the
 * superclass the names, with the parameter names joined by commas.
 */
package com.drarenor.app.container.exceptions;

import com.drarenor.app.container.DWParameters;
import com.drarenor.app.resource.DWApplicationMessageResourceBundleUtils;

/**
 * 容器找不到方法
 *
 */
public class DWMethodNotFoundException extends DWException {
	
	private static final String ERROR_CODE = "11005";
	
	@Override
	public String getErrorCode() {
		return ERROR_CODE;
	}
	
	public DWMethodNotFoundException() {}
	
	public DWMethodNotFoundException(String moduleName, String serviceName, String methodName, DWParameters parameters) {
		super(ERROR_CODE, createMessage(moduleName, serviceName, methodName, parameters), new String[]{moduleName, serviceName, methodName, String.join(",", parameters.getNames())});
	}

	/**
	 * Each null argument is rejected before the resource bundle lookup. An empty parameter name
	 * list joins to an empty string rather than failing.
	 */
	private static String createMessage(String moduleName, String serviceName, String methodName, DWParameters parameters) {
		if (moduleName == null) throw new IllegalArgumentException();
		if (serviceName == null) throw new IllegalArgumentException();
		if (methodName == null) throw new IllegalArgumentException();
		if (parameters == null) throw new IllegalArgumentException();
		return DWApplicationMessageResourceBundleUtils.getApplicationResourceBundle(ERROR_CODE, "11005",
				moduleName, 
				serviceName, 
				methodName,
				String.join(",", parameters.getNames()));
	}
}
