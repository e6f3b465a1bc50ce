package com.drarenor.athena.edge.util;

/**
 * 將例外及其所有 cause 的訊息整理成一段文字, 供 log 記錄
 */
public class ExceptionMessageUtil {

	private ExceptionMessageUtil() {
	}

	/**
	 * @param throwable 例外
	 * @return 每行一個例外: 類別名稱與訊息, 由外而內 (Caused by)
	 */
	public static String collectMessage(Throwable throwable) {
		StringBuilder message = new StringBuilder();
		// A null throwable gives an empty string.
		for (Throwable cause = throwable; cause != null; cause = cause.getCause()) {
			if (cause != throwable) {
				message.append(System.lineSeparator()).append("Caused by: ");
			}
			// Uses Throwable.toString(): the class name, followed by ": message" when the message
			// is non-null.
			message.append(cause);
		}
		return message.toString();
	}
}
