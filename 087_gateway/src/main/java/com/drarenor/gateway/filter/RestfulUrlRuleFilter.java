package com.drarenor.gateway.filter;

import com.drarenor.app.container.exceptions.DWArgumentException;
import com.drarenor.app.service.restful.DWRequestMethod;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * A restful standard call's URL is /restful/standard/{group}/{path of the service method}: the
 * group, the path and the HTTP method go on the request for DWRestfulMethodLocateFilter. A URL
 * without a path or an HTTP method that no service method can have is refused.
 */
public class RestfulUrlRuleFilter extends OncePerRequestFilter {

	public static final String URL_PREFIX = "/restful/standard/";
	public static final String ATTRIBUTE_GROUP = "dwRestfulGroup";
	public static final String ATTRIBUTE_PATH = "dwRestfulPath";
	public static final String ATTRIBUTE_HTTP_METHOD = "dwRestfulHttpMethod";

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		// The context path is cut off so the prefix check holds under any context path.
		String path = request.getRequestURI().substring(request.getContextPath().length());
		String[] groupAndPath = parse(path);
		DWRequestMethod httpMethod;
		try {
			// The HTTP method must name a DWRequestMethod constant, and toUpperCase lets "get"
			// match GET.
			httpMethod = DWRequestMethod.valueOf(request.getMethod().toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new ServletException(new DWArgumentException("method", "No service method answers HTTP " + request.getMethod()));
		}
		request.setAttribute(ATTRIBUTE_GROUP, groupAndPath[0]);
		request.setAttribute(ATTRIBUTE_PATH, groupAndPath[1]);
		request.setAttribute(ATTRIBUTE_HTTP_METHOD, httpMethod);
		filterChain.doFilter(request, response);
	}

	/**
	 * @return the group and the rest of the path
	 */
	static String[] parse(String path) throws ServletException {
		// The split is made at the first slash only: /restful/standard/g/a/b gives g and a/b.
		String[] groupAndPath = path.startsWith(URL_PREFIX) ? path.substring(URL_PREFIX.length()).split("/", 2) : new String[0];
		// Refused are a URL without the prefix, an empty group, or a rest made only of slashes,
		// e.g. /restful/standard/g/ or /restful/standard/g//.
		if (groupAndPath.length != 2 || groupAndPath[0].isEmpty() || groupAndPath[1].replace("/", "").isEmpty()) {
			throw new ServletException(new DWArgumentException("url",
					"The URL of a restful standard call is " + URL_PREFIX + "{group}/{path}, not " + path));
		}
		return groupAndPath;
	}
}
