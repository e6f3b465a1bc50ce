/*
 * Wraps a failure to convert a service parameter to its declared type. It keeps the original
 * throwable as the cause and reports the parameter name and the type's fully qualified name under
 * code 11006.
 */
package com.drarenor.app.container.exceptions;

import com.drarenor.app.resource.DWApplicationMessageResourceBundleUtils;

/**
 * 服务参数转型失败时抛出的例外
 *
 */
public class DWParameterCastException extends DWException {
	
	private static final String ERROR_CODE = "11006";
	
	@Override
	public String getErrorCode() {
		return ERROR_CODE;
	}

	
	public DWParameterCastException() {}

	public DWParameterCastException(String parameterName, Class<?> parameterType, Throwable e) {
		// createMessage runs first, so a null type is reported as IllegalArgumentException before
		// getName() is called for the array.
		super(ERROR_CODE, createMessage(parameterName, parameterType), e, new String[]{parameterName, parameterType.getName()});
	}

	private static String createMessage(String parameterName, Class<?> parameterType) {
		if (parameterName == null) throw new IllegalArgumentException();
		if (parameterType == null) throw new IllegalArgumentException();
		return DWApplicationMessageResourceBundleUtils.getApplicationResourceBundle(ERROR_CODE, "11006",
				parameterName,
				parameterType.getName());
	}
}
