package com.drarenor.app.service.restful;

/**
 * RESTful 服务方法对应的 HTTP 方法
 */
public enum DWRequestMethod {
	/**
	 * Constant names are the upper-case HTTP method tokens.
	 */
	GET, HEAD, POST, PUT, PATCH, DELETE, OPTIONS, TRACE
}
