/*
 * Exception type for business-rule failures: every constructor passes its arguments unchanged to
 * the matching DWException constructor, and getErrorType reports the category "Business".
 */
package com.drarenor.app.container.exceptions;

public class DWBusinessException extends DWException {

	/**
	 * Callers can tell business failures apart from other DWException subclasses by this string
	 * instead of by class.
	 */
	@Override
	public String getErrorType() {
		return "Business";
	}

	public DWBusinessException() {
	}

	public DWBusinessException(String message) {
		super(message);
	}

	public DWBusinessException(String message, Throwable e) {
		super(message, e);
	}

	public DWBusinessException(String message, Throwable e, boolean enableSuppression, boolean writableStackTrace) {
		super(message, e, enableSuppression, writableStackTrace);
	}

	public DWBusinessException(String errorCode, String message) {
		super(errorCode, message);
	}

	public DWBusinessException(String errorCode, String message, Throwable e) {
		super(errorCode, message, e);
	}

	public DWBusinessException(String errorCode, String message, Throwable e, boolean enableSuppression, boolean writableStackTrace) {
		super(errorCode, message, e, enableSuppression, writableStackTrace);
	}

	/**
	 * Because the varargs come after the fixed arguments, a call with just two strings picks the
	 * (errorCode, message) constructor, not this one with an empty array.
	 */
	public DWBusinessException(String errorCode, String message, String...messageArgs) {
		super(errorCode, message, messageArgs);
	}

	public DWBusinessException(String errorCode, String message, Throwable cause, String...messageArgs) {
		super(errorCode, message, cause, messageArgs);
	}

	public DWBusinessException(String errorCode, String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace
			, String... messageArgs) {
		super(errorCode, message, cause, enableSuppression, writableStackTrace, messageArgs);
	}
}
