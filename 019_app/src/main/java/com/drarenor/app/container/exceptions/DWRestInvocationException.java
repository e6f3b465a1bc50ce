package com.drarenor.app.container.exceptions;

import java.util.Map;

/**
 * A remote service call through the RESTful proxy that was answered with an error: the remote
 * stack trace as message, with the status, error type and instructors of the error answer.
 */
public class DWRestInvocationException extends DWRuntimeException {

	private static final long serialVersionUID = 1L;

	private String errorType;
	/**
	 * Stays 0 until setStatus is called.
	 */
	private int status;
	private String statusDescription;

	public DWRestInvocationException(String message) {
		super(message);
	}

	public void setErrorInstructors(Map<String, Object> errorInstructors) {
		// Null leaves the instructors unchanged. Otherwise the entries are added, and keys already
		// present are overwritten.
		if (errorInstructors != null) {
			getInstructors().putAll(errorInstructors);
		}
	}

	@Override
	public String getErrorType() {
		return errorType;
	}

	public void setErrorType(String errorType) {
		this.errorType = errorType;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getStatusDescription() {
		return statusDescription;
	}

	public void setStatusDescription(String statusDescription) {
		this.statusDescription = statusDescription;
	}
}
