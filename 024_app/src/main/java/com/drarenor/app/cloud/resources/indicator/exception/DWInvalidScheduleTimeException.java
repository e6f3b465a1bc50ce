/*
 * Runtime exception for an invalid schedule time, built on DWRuntimeException, with static helpers
 * that create and throw it in one call.
 */
package com.drarenor.app.cloud.resources.indicator.exception;

import com.drarenor.app.container.exceptions.DWRuntimeException;

/**
 * 排程时间不合法
 */
public class DWInvalidScheduleTimeException extends DWRuntimeException {

	public DWInvalidScheduleTimeException(String message) {
		super(message);
	}

	public DWInvalidScheduleTimeException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Never returns normally; the void signature lets callers write it as a plain statement.
	 */
	public static void throwException(String message) throws DWInvalidScheduleTimeException{
		DWInvalidScheduleTimeException ex = new DWInvalidScheduleTimeException(message);
		throw ex;
	}

	/**
	 * Same as the one-argument helper, but keeps the cause so it appears in the stack trace.
	 */
	public static void throwException(String message, Throwable cause) throws DWInvalidScheduleTimeException {
		DWInvalidScheduleTimeException ex = new DWInvalidScheduleTimeException(message, cause);
		throw ex;
	}
}
