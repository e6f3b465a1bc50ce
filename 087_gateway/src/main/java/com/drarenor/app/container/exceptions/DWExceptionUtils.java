/*
 * Finds the first IDWException along a throwable's chain, unwrapping reflective call wrappers
 * through their target exception.
 */
package com.drarenor.app.container.exceptions;

import java.lang.reflect.InvocationTargetException;

/**
 * 异常工具
 */
public final class DWExceptionUtils {

	private DWExceptionUtils() {
	}

	/**
	 * @return 异常本身或其原因链(含反射呼叫的目标异常)中第一个 IDWException; 没有时为 null
	 */
	public static IDWException getIDWException(Throwable exception) {
		Throwable current = exception;
		// The walk stops after 100 links, so a cyclic cause chain returns null instead of looping
		// forever.
		for (int depth = 0; current != null && depth < 100; depth++) {
			if (current instanceof IDWException) {
				return (IDWException) current;
			}
			current = (current instanceof InvocationTargetException)
					? ((InvocationTargetException) current).getTargetException() : current.getCause();
		}
		return null;
	}
}
