/*
 * Builds the gateway's standard result map by copying the content entries and then adding the HTTP
 * status code and its reason phrase.
 */
package com.drarenor.gateway.output;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpStatus;

/**
 * 网关的标准输出: HTTP 状态(status, statusDescription)与输出内容的各项
 */
public class StandardOutput {

	public static Map<String, Object> getStandardResult(HttpStatus httpStatus, Map<String, Object> content) {
		Map<String, Object> result = new HashMap<>();
		if (content != null) {
			result.putAll(content);
		}
		// The status keys go in after the content, so they replace any content entries with the
		// same names; for 404 this gives 404 and "Not Found".
		result.put("status", httpStatus.value());
		result.put("statusDescription", httpStatus.getReasonPhrase());
		return result;
	}
}
