package com.drarenor.gateway.filter;

import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWDefaultParameters;
import com.drarenor.app.container.DWHeader;
import com.drarenor.app.container.DWTargetAPI;
import com.drarenor.app.container.exceptions.DWArgumentException;
import com.drarenor.app.container.exceptions.DWMethodNotFoundException;
import com.drarenor.app.service.DWSimpleServiceLocationInfo;
import com.drarenor.gateway.http.DWRequestWrapper;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.WebUtils;

/**
 * The body of a service call is a JSON object whose keys name the method's parameters: the method
 * of the located service with that name and those parameter names is the call's target
 * ("targetAPI"), and whether it allows anonymous calls goes on the request too. A method that does
 * not exist is refused with DWMethodNotFoundException.
 */
public class DWMethodLocateFilter extends OncePerRequestFilter {

	public static final String ATTRIBUTE_PARAMETERS = "dwParameters";

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		DWHeader header = (DWHeader) request.getAttribute(DWHeaderLocateFilter.ATTRIBUTE_HEADER);
		String methodName = (String) request.getAttribute(ServiceUrlRuleFilter.ATTRIBUTE_METHOD_NAME);
		// The body is parsed before the lookup, because its keys, as parameter names, help pick
		// the method.
		DWDefaultParameters parameters = getParameters(getBody(request));
		// header is null only if DWHeaderLocateFilter has not run before this filter.
		DWTargetAPI api = DWContainerContext.getInstance().getAPI(new DWSimpleServiceLocationInfo(header, methodName, parameters));
		if (!DWTargetAPI.isValid(api)) {
			throw new ServletException(new DWMethodNotFoundException(header.getModuleName(), header.getServiceName(), methodName, parameters));
		}
		request.setAttribute("targetAPI", api);
		request.setAttribute("isDWMethodAllowAnonymous", api.getMethod().allowAnonymous());
		request.setAttribute(ATTRIBUTE_PARAMETERS, parameters);
		filterChain.doFilter(request, response);
	}

	/**
	 * The body that StandardHeaderFilter kept, as UTF-8 text.
	 */
	static String getBody(HttpServletRequest request) throws IOException {
		DWRequestWrapper wrapper = WebUtils.getNativeRequest(request, DWRequestWrapper.class);
		// Without the DWRequestWrapper of StandardHeaderFilter, a new wrapper takes the body from
		// this request.
		return new String((wrapper == null ? new DWRequestWrapper(request) : wrapper).getBody(), StandardCharsets.UTF_8);
	}

	static DWDefaultParameters getParameters(String body) throws ServletException {
		// A blank or empty body means no parameters, so a method without parameters can be called
		// with no body. body must not be null.
		if (body.trim().isEmpty()) {
			return new DWDefaultParameters();
		}
		try {
			return new DWDefaultParameters(body);
		} catch (RuntimeException e) {
			// Any parse failure becomes a DWArgumentException on "body", answered by
			// ExceptionFilter.
			throw new ServletException(new DWArgumentException("body", "The body of a service call is a JSON object: " + e.getMessage(), e));
		}
	}
}
