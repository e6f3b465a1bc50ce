/*
 * Static helpers return the servlet request and response bound to the current thread by Spring's
 * RequestContextHolder.
 */
package com.drarenor.gateway.utils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class HttpServerletUtil {

	/**
	 * current request
	 * @return
	 */
	public static HttpServletRequest getRequest() {
		// currentRequestAttributes throws IllegalStateException when no request is bound to this
		// thread. The cast below assumes the attributes are servlet-based.
		RequestAttributes requestAttributes = RequestContextHolder.currentRequestAttributes();
		return ((ServletRequestAttributes) requestAttributes).getRequest();
	}
	
	/**
	 * current response
	 * @return
	 */
	public static HttpServletResponse getResponse() {
		RequestAttributes requestAttributes = RequestContextHolder.currentRequestAttributes();
		return ((ServletRequestAttributes) requestAttributes).getResponse();
	}
	
}
