package com.drarenor.gateway.filter;

import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWHeader;
import com.drarenor.app.container.exceptions.DWHeaderNotFoundException;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Finds the header (the registration) of the service that the URL names in the container; a
 * service that the module does not have is refused with DWHeaderNotFoundException.
 */
public class DWHeaderLocateFilter extends OncePerRequestFilter {

	public static final String ATTRIBUTE_HEADER = "dwHeader";

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		String moduleName = (String) request.getAttribute(ServiceUrlRuleFilter.ATTRIBUTE_MODULE_NAME);
		String serviceName = (String) request.getAttribute(ServiceUrlRuleFilter.ATTRIBUTE_SERVICE_NAME);
		// The names come from ServiceUrlRuleFilter, which must run first. It refuses any URL that
		// lacks either name.
		DWHeader header = DWContainerContext.getInstance().getDWHeader(moduleName, serviceName);
		if (header == null) {
			// The exception is thrown, not written, so ExceptionFilter answers it in the standard
			// error output.
			throw new ServletException(new DWHeaderNotFoundException(moduleName, serviceName));
		}
		request.setAttribute(ATTRIBUTE_HEADER, header);
		filterChain.doFilter(request, response);
	}
}
