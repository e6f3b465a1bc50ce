/*
 * Signals that no header exists for a module and service name, with a localized message under code
 * 11003 and both names passed to the superclass.
 */
package com.drarenor.app.container.exceptions;

import com.drarenor.app.resource.DWApplicationMessageResourceBundleUtils;

/**
 * 容器找不到标头
 *
 */
public class DWHeaderNotFoundException extends DWException {
	
	private static final String ERROR_CODE = "11003";

	@Override
	public String getErrorCode() {
		return ERROR_CODE;
	}
	

	public DWHeaderNotFoundException() {}

	public DWHeaderNotFoundException(String moduleName, String serviceName) {
		super(ERROR_CODE, createMessage(moduleName, serviceName), new String[]{moduleName, serviceName});
	}

	/**
	 * This runs before the superclass constructor, so a null name ends construction with
	 * IllegalArgumentException before any message lookup.
	 */
	private static String createMessage(String moduleName, String serviceName) {
		if (moduleName == null) throw new IllegalArgumentException();
		if (serviceName == null) throw new IllegalArgumentException();
		return DWApplicationMessageResourceBundleUtils.getApplicationResourceBundle(ERROR_CODE, "11003",
				moduleName,
				serviceName);
	}
	
}
