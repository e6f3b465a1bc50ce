package com.drarenor.app.schedule.util;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;

/**
 * Logging of the scheduler's errors: the root cause's message and the stack trace, under the
 * caller's tag.
 */
public class DWScheduleExceptionUtils {

	private DWScheduleExceptionUtils() {
	}

	public static void log(Log log, String tag, Throwable e) {
		// Writes two error lines: the innermost cause's message first, then the full stack trace
		// of e.
		log.error(tag + " message: " + ExceptionUtils.getRootCauseMessage(e));
		log.error(tag + " stack trace: " + getStackTrace(e));
	}

	public static String getStackTrace(Throwable e) {
		return ExceptionUtils.getStackTrace(e);
	}
}
