package com.drarenor.gateway.filter;

import com.drarenor.gateway.filter.util.TokenUtils;
import com.drarenor.gateway.service.permission.DWSecurityContext;
import com.drarenor.gateway.token.TokenService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * A call of a method that allows no anonymous call needs the user token of a signed-in user (in one
 * of the IAM token headers): IAM verifies it and the user's profile becomes the call's profile. No
 * token or a token that IAM refuses stops the call (DWTokenVerifyFailedException).
 */
public class TokenFilter extends OncePerRequestFilter {

	@Autowired
	private TokenService tokenService;

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		// A missing attribute counts as not anonymous, so a token is needed unless a locate filter
		// set it to true.
		if (!Boolean.TRUE.equals(request.getAttribute("isDWMethodAllowAnonymous"))) {
			Map<String, Object> profile;
			try {
				profile = tokenService.verifyIamToken(TokenUtils.getToken(request));
			} catch (IOException | ServletException | RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new ServletException(e);
			}
			DWSecurityContext securityContext = DWSecurityContext.getSecurityContext();
			securityContext.setProfile(profile);
			securityContext.setTokenVerified();
		}
		filterChain.doFilter(request, response);
	}
}
