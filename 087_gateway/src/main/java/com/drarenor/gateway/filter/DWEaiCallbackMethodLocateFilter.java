package com.drarenor.gateway.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Locates the EAI callback that a callback names (its digi-callback-callback header), as
 * DWEaiServiceMethodLocateFilter does for EAI services.
 */
public class DWEaiCallbackMethodLocateFilter extends OncePerRequestFilter {

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		// true makes locate look for a callback, not a service. A missing header gives a null id,
		// which is answered as not found, and the chain stops.
		if (DWEaiServiceMethodLocateFilter.locate(request, response, request.getHeader("digi-callback-callback"), true)) {
			filterChain.doFilter(request, response);
		}
	}
}
