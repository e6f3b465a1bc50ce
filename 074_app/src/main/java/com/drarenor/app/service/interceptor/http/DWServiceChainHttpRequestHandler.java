/*
 * Spring MVC interceptor that builds the current thread's service-chain context from the request
 * headers before each handler runs, and always lets the request go on.
 */
package com.drarenor.app.service.interceptor.http;

import com.drarenor.app.service.utils.DWServiceChainUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerInterceptor;

/**
 *  拦截器，用于初始化父级追踪内容
 */
public class DWServiceChainHttpRequestHandler implements HandlerInterceptor {

	public DWServiceChainHttpRequestHandler() {
	}
	
	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		// request::getHeader serves as the header lookup, so a missing header reads as null.
		DWServiceChainUtils.initContext(request::getHeader);
		return true;
	}
}
