package com.drarenor.gateway.filter;

import com.drarenor.app.container.DWHeader;
import com.drarenor.app.service.DWServiceContext;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Once a service call has passed the checks, it is put in the standard form of a call, as a
 * /restful/standard call is: the service context holds the request body and the service's group,
 * and the call goes on to be invoked with the located method and parameters.
 */
public class RequestStandardizationFilter extends OncePerRequestFilter {

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		DWServiceContext context = DWServiceContext.getContext();
		// The body comes from the kept copy, so it is the same text the method's parameters came
		// from.
		context.setRequestBody(DWMethodLocateFilter.getBody(request));
		DWHeader header = (DWHeader) request.getAttribute(DWHeaderLocateFilter.ATTRIBUTE_HEADER);
		// The group is the module name. header comes from DWHeaderLocateFilter, which must run
		// before this filter.
		context.setGroupName(header.getModuleName());
		filterChain.doFilter(request, response);
	}
}
