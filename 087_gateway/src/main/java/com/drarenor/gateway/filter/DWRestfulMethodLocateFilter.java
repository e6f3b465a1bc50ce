package com.drarenor.gateway.filter;

import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWDefaultParameters;
import com.drarenor.app.container.DWTargetAPI;
import com.drarenor.app.container.restful.DWRestfulRequestInfo;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.service.restful.DWRequestMethod;
import com.drarenor.app.service.restful.DWRestfulServiceLocationInfo;
import com.drarenor.gateway.filter.exceptions.DWRestfulMethodNotFoundException;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Finds the method of a @DWRestfulService interface of the group that the path and the HTTP method
 * lead to. Its parameters are the path's variables, the query parameters and the entries of a JSON
 * object body, the later ones winning. A path that leads to no method is refused with
 * DWRestfulMethodNotFoundException.
 */
public class DWRestfulMethodLocateFilter extends OncePerRequestFilter {

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		String group = (String) request.getAttribute(RestfulUrlRuleFilter.ATTRIBUTE_GROUP);
		String path = (String) request.getAttribute(RestfulUrlRuleFilter.ATTRIBUTE_PATH);
		DWRequestMethod httpMethod = (DWRequestMethod) request.getAttribute(RestfulUrlRuleFilter.ATTRIBUTE_HTTP_METHOD);
		// requestInfo is handed to the lookup, and its path variables are read only after it.
		DWRestfulRequestInfo requestInfo = new DWRestfulRequestInfo(path);
		DWTargetAPI api = DWContainerContext.getInstance().getAPI(new DWRestfulServiceLocationInfo(group, requestInfo, httpMethod));
		if (!DWTargetAPI.isValid(api)) {
			throw new ServletException(new DWRestfulMethodNotFoundException(httpMethod + " " + path));
		}
		// The body is read only once the method is found, so a path without a method is refused
		// before its body is parsed.
		String body = DWMethodLocateFilter.getBody(request);
		DWDefaultParameters parameters = new DWDefaultParameters();
		requestInfo.getPathVariables().forEach(parameters::put);
		// Only the first value of a repeated query parameter is kept, e.g. ?a=1&a=2 gives a=1. A
		// query parameter replaces a path variable of the same name.
		request.getParameterMap().forEach((name, values) -> parameters.put(name, values[0]));
		// Only a body starting with { is parsed into parameters, and its entries replace both
		// others. Any other body, e.g. a JSON array, is still kept as the request body.
		if (body.trim().startsWith("{")) {
			parameters.putAll(DWMethodLocateFilter.getParameters(body));
		}
		DWServiceContext.getContext().setRequestBody(body);
		DWServiceContext.getContext().setGroupName(group);
		request.setAttribute("targetAPI", api);
		request.setAttribute("isDWMethodAllowAnonymous", api.getMethod().allowAnonymous());
		request.setAttribute(DWMethodLocateFilter.ATTRIBUTE_PARAMETERS, parameters);
		filterChain.doFilter(request, response);
	}
}
