/*
 * Signals that no service is found for a module and service name, with a localized message under
 * code 11004 and both names passed on to the superclass.
 */
package com.drarenor.app.container.exceptions;

import com.drarenor.app.resource.DWApplicationMessageResourceBundleUtils;

/**
 * 容器找不到服务
 *
 */
public class DWServiceNotFoundException extends DWException {
	
	private static final String ERROR_CODE = "11004";
	
	@Override
	public String getErrorCode() {
		return ERROR_CODE;
	}
	

	public DWServiceNotFoundException() {}

	public DWServiceNotFoundException(String moduleName, String serviceName) {
		super(ERROR_CODE, createMessage(moduleName, serviceName), new String[]{moduleName, serviceName});
	}

	/**
	 * Both names must be non-null. Either one missing aborts construction with
	 * IllegalArgumentException.
	 */
	private static String createMessage(String moduleName, String serviceName) {
		if (moduleName == null) throw new IllegalArgumentException();
		if (serviceName == null) throw new IllegalArgumentException();
		return DWApplicationMessageResourceBundleUtils.getApplicationResourceBundle(ERROR_CODE, "11004",
				moduleName,
				serviceName);
	}
	
}
