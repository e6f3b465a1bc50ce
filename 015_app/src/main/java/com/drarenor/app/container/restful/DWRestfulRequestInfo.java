/*
 * Carries a RESTful request path split into segments, filled in during matching with the found
 * method and path variables; the segment getter and method setter are package-private, so only
 * code in this package does the matching.
 */
package com.drarenor.app.container.restful;

import com.drarenor.app.container.DWMethod;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * RESTful 请求的路径, 以及依路径找到的方法与路径变量
 */
public class DWRestfulRequestInfo {

	private final String[] pathSegments;
	/**
	 * A LinkedHashMap keeps the variables in the order they were added.
	 */
	private final Map<String, String> pathVariables = new LinkedHashMap<>();
	private DWMethod dwMethod;

	/**
	 * @param path 服务路径, 例如 "orders/1/items"; 首尾及重复的斜线不计
	 */
	public DWRestfulRequestInfo(String path) {
		// Splitting "/orders//1/" gives "", "orders", "", "1"; dropping empty pieces leaves orders
		// and 1, and a null path gives no segments.
		this.pathSegments = Arrays.stream(path == null ? new String[0] : path.split("/"))
				.filter(segment -> !segment.isEmpty()).toArray(String[]::new);
	}

	String[] getPathSegments() {
		return this.pathSegments;
	}

	public Map<String, String> getPathVariables() {
		return this.pathVariables;
	}

	public DWMethod getDWMethod() {
		return this.dwMethod;
	}

	void setDWMethod(DWMethod dwMethod) {
		this.dwMethod = dwMethod;
	}
}
