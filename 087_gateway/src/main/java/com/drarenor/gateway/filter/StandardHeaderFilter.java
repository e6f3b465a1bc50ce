package com.drarenor.gateway.filter;

import com.drarenor.app.service.DWServiceContext;
import com.drarenor.gateway.filter.util.TokenUtils;
import com.drarenor.gateway.http.DWRequestWrapper;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Runs first on the gateway's paths: each request gets a service context of its own, holding the
 * request's headers, URI and user token, and its body is kept so that the filters after it and the
 * call can read it again. The context is dropped when the request ends.
 */
public class StandardHeaderFilter extends OncePerRequestFilter {

	/**
	 * The EAI paths (as EaiRestfulUrlUtils builds them from the settings), besides /restful/*.
	 */
	public static String[] getExtraUrlPatterns() {
		return new String[] { EaiRestfulUrlUtils.getUrl(), EaiRestfulUrlUtils.getCallbackUrl(),
				EaiRestfulUrlUtils.getSyncProdUrl() };
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		DWRequestWrapper wrapper = new DWRequestWrapper(request);
		// A context left on this thread by an earlier request would carry its values into this
		// one, so it is removed first.
		DWServiceContext.getContext().remove();
		DWServiceContext context = DWServiceContext.getContext();
		// Case-insensitive keys let later code find a header however the client cased it. A
		// repeated header keeps only its first value.
		Map<String, Object> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (String name : Collections.list(request.getHeaderNames())) {
			headers.put(name, request.getHeader(name));
		}
		context.setRequestHeader(headers);
		context.setRequestURI(request.getRequestURI());
		context.setToken(TokenUtils.getToken(request));
		try {
			// The wrapper, not the original request, goes on, so the later filters and the call
			// read the kept body.
			filterChain.doFilter(wrapper, response);
		} finally {
			// Removing the context in finally clears the thread even when the chain throws.
			DWServiceContext.getContext().remove();
		}
	}
}
