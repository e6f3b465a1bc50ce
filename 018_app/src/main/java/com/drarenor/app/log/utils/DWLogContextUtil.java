/*
 * Thin static wrappers over the SLF4J MDC for reading and setting the current thread's diagnostic
 * context.
 */
package com.drarenor.app.log.utils;

import java.util.Map;

import org.slf4j.MDC;

public class DWLogContextUtil {
	
	/**
	 * Never assigned in this class, so each method here returns null.
	 */
	private static DWLogContextUtil dwLogContextUtil;	
	
	public static Map<String, String> getThreadContextMap() {
		return MDC.getCopyOfContextMap();
	}
	
	public static DWLogContextUtil addThreadContextMap(Map<String, String> newThreadContextMap) {
		Map<String, String> threadContextMap = getThreadContextMap();
		// The new map is applied whether or not the thread has an MDC yet.
		if(threadContextMap!=null) {
			// Both branches end in MDC.setContextMap, which replaces the thread's entries with the
			// new map rather than merging.
			addThreadContextMap(newThreadContextMap,"replace");
		} else {
			MDC.setContextMap(newThreadContextMap);
		}
		return dwLogContextUtil;
	}
	
	public static DWLogContextUtil addThreadContextMap(Map<String, String> newThreadContextMap, String action) {
		// Every action, known or not, replaces the whole map; a null action throws
		// NullPointerException from the string switch.
		switch(action) {
			case "replace":
				MDC.setContextMap(newThreadContextMap);
				break;
			default:
				MDC.setContextMap(newThreadContextMap);
				break;
		}
		return dwLogContextUtil;
	}
	
	public static DWLogContextUtil add(String key, String value) {
		MDC.put(key, value);
		return dwLogContextUtil;
	}

}
