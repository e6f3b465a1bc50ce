/*
 * Turns any throwable into the standard error result map and hands it to getStandardResult with
 * the given status. It logs the exception, picks the exception to report, and fills in source,
 * type, code, instructors and message. Three static switches are set through the setters and
 * shared by every caller. They control whether stack traces are added, whether messages are looked
 * up by error code in the application resource bundle, and which codes skip that lookup.
 */
package com.drarenor.gateway.output;

import com.drarenor.app.container.exceptions.DWExceptionUtils;
import com.drarenor.app.container.exceptions.IDWException;
import com.drarenor.app.resource.DWApplicationMessageResourceBundleUtils;
import com.drarenor.app.schedule.exception.DistributedScheduleException;

import jakarta.validation.constraints.NotNull;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;

public class StandardExceptionOutput extends StandardOutput{

	private static Log log = LogFactory.getLog(StandardExceptionOutput.class);

	/**
	 * Public depth that callers can pass as stackTraceSize; nothing in this class uses it.
	 */
	public final static int STACK_TRACE_SIZE_BRIEF = 5;
	private static boolean outputDebugInfo = false;
	private static boolean enableExceptionMessageI18N = false;
	private static Set<String> excludeErrorCodes = null;

	public static void setOutputDebugInfo(boolean outputDebugInfo) {
		StandardExceptionOutput.outputDebugInfo = outputDebugInfo;
	}

	public static void setEnableExceptionMessageI18N(boolean enableExceptionMessageI18N) {
		StandardExceptionOutput.enableExceptionMessageI18N = enableExceptionMessageI18N;
	}

	public static void setExcludeErrorCodes(Set<String> excludeErrorCodes) {
		StandardExceptionOutput.excludeErrorCodes = excludeErrorCodes;
	}

	public static Map<String, Object> getStandardErrorResult(HttpStatus httpStatus, Throwable exception) {
		// -1 selects the full printed trace, causes included, when debug info is on.
		return getStandardErrorResult(httpStatus, exception, -1);
	}

	public static Map<String, Object> getStandardErrorResult(HttpStatus httpStatus, Throwable exception, int stackTraceSize) {

		long threadId = Thread.currentThread().getId();
		StringBuilder message = new StringBuilder();
		message.append("StandardExceptionOutput>exception!").append("{").append(threadId).append("}");
		// The original exception is logged before any unwrapping.
		log.error(message.toString(), exception);

		String sourceId = "Unknown";
		String errorCode = null;
		String errorType = "Unexpected";
		Object instructors = null;
		Object[] errorMessageArgs = null;

		Throwable targetException = getTargetException(exception);

		if (targetException instanceof IDWException) {
			IDWException dwException = (IDWException) targetException;
			sourceId = dwException.getSourceId();
			errorType = dwException.getErrorType();
			errorCode = dwException.getErrorCode();
			instructors = dwException.getInstructors();
			errorMessageArgs = dwException.getMessageArgs();
		}

		// Null here means a non-IDWException target or an IDWException without a code; both get
		// 0x001.
		if (errorCode == null) {
			errorCode = "0x001";
		}

		Map<String, Object> errorInfo = new HashMap<>();
		if (outputDebugInfo) {
			String stackTrace = getStackTrace(targetException, stackTraceSize);

			Map<String, String> debugInfo = new HashMap<>();
			debugInfo.put("stackTrace", stackTrace);

			// Only this exception type adds a second trace, under masterStackTrace.
			if (targetException instanceof DistributedScheduleException) {
				String remoteStackTrace = ((DistributedScheduleException) targetException).getRemoteStackTrace();
				debugInfo.put("masterStackTrace", remoteStackTrace);
			}
			errorInfo.put("debugInfo", debugInfo);
		}

		String errorMessage = targetException.getMessage();

		// The lookup gets the raw message as its default plus the exception's arguments; codes in
		// excludeErrorCodes keep the raw message.
		if (enableExceptionMessageI18N && !excludeErrorCodes.contains(errorCode)) {
			errorMessage = DWApplicationMessageResourceBundleUtils.getApplicationResourceBundle(errorCode, errorMessage, errorMessageArgs);
		}

		// A null or empty message, such as from an exception built without one, becomes
		// "Unknown!".
		if (errorMessage == null || errorMessage.isEmpty()) {
			errorMessage = "Unknown!";
		}

		errorInfo.put("sourceId", sourceId);
		errorInfo.put("errorMessage", errorMessage);
		errorInfo.put("errorType", errorType);
		errorInfo.put("errorCode", errorCode);
		errorInfo.put("errorInstructors", instructors);

		return getStandardResult(httpStatus, errorInfo);
	}

	private static String getStackTrace(@NotNull Throwable exception, int stackTraceSize) {
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);

		String stackTrace = null;
		// With size 5 and 12 frames, the result is the class-and-message line plus the top 5
		// frames and no causes. A size above the frame count prints every frame. Any other
		// negative size yields only the first line.
		if (stackTraceSize == -1) {
			exception.printStackTrace(printWriter);
			stackTrace = stringWriter.toString();
		} else {
			int size = exception.getStackTrace().length;
			int printSize = stackTraceSize >= size ? size : stackTraceSize;

			StringBuilder sb = new StringBuilder();
			sb.append(exception.getClass().getName()).append(": ").append(exception.getMessage());
			for (int i = 0 ; i < printSize ; i++) {
				sb.append(System.lineSeparator());
				sb.append(exception.getStackTrace()[i].toString());
			}
			stackTrace = sb.toString();
		}
		return stackTrace;
	}

	public static Throwable getTargetException(Throwable catchedException) {

		Throwable targetException = null;
		if (catchedException != null) {
			// The IDWException search runs first, so a wrapped business exception keeps its code.
			targetException = (Throwable) DWExceptionUtils.getIDWException(catchedException);
			if (targetException == null) {
				targetException = ExceptionUtils.getRootCause(catchedException);
			}
		}
		// Null input returns null; if both searches find nothing, the caught exception itself is
		// returned.
		return targetException == null ? catchedException : targetException;
	}


}
