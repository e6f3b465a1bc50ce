package com.drarenor.gateway.filter;

import com.drarenor.app.container.DWTargetAPI;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Marks whether the located method allows anonymous calls (request attribute
 * isDWMethodAllowAnonymous), for the token, CAC and permission checks after it. A call whose method
 * was not located allows none.
 */
public class AllowAnonymousFilter extends OncePerRequestFilter {

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		DWTargetAPI api = (DWTargetAPI) request.getAttribute("targetAPI");
		// Without a valid located method the attribute is false, never absent, so TokenFilter then
		// asks for a token.
		request.setAttribute("isDWMethodAllowAnonymous", DWTargetAPI.isValid(api) && api.getMethod().allowAnonymous());
		filterChain.doFilter(request, response);
	}
}
