/*
 * Turns the path after the context path into module, service and method names and stores them as
 * request attributes, which DWHeaderLocateFilter and DWMethodLocateFilter read later; a malformed
 * path stops the call with a ServletException wrapping DWArgumentException.
 */
package com.drarenor.gateway.filter;

import com.drarenor.app.container.exceptions.DWArgumentException;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * A service call's URL is /restful/service/{module}/{service}/{method}: the three names go on the
 * request for the locate filters after it. Any other form is refused.
 */
public class ServiceUrlRuleFilter extends OncePerRequestFilter {

	public static final String URL_PREFIX = "/restful/service/";
	public static final String ATTRIBUTE_MODULE_NAME = "dwModuleName";
	public static final String ATTRIBUTE_SERVICE_NAME = "dwServiceName";
	public static final String ATTRIBUTE_METHOD_NAME = "dwMethodName";

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		// Stripping the context path lets the prefix match even when the application is deployed
		// under a context path such as "/app".
		String[] names = parse(request.getRequestURI().substring(request.getContextPath().length()));
		request.setAttribute(ATTRIBUTE_MODULE_NAME, names[0]);
		request.setAttribute(ATTRIBUTE_SERVICE_NAME, names[1]);
		request.setAttribute(ATTRIBUTE_METHOD_NAME, names[2]);
		filterChain.doFilter(request, response);
	}

	/**
	 * @return the module, service and method names of the path
	 */
	static String[] parse(String path) throws ServletException {
		// The split limit of -1 keeps trailing empty parts, so "/restful/service/m/s/" yields
		// ["m","s",""] and is refused, while "/restful/service/m/s/x/y" yields four parts and is
		// refused too.
		String[] names = path.startsWith(URL_PREFIX) ? path.substring(URL_PREFIX.length()).split("/", -1) : new String[0];
		if (names.length != 3 || names[0].isEmpty() || names[1].isEmpty() || names[2].isEmpty()) {
			throw new ServletException(new DWArgumentException("url",
					"The URL of a service call is " + URL_PREFIX + "{module}/{service}/{method}, not " + path));
		}
		return names;
	}
}
