package com.drarenor.gateway.filter;

import com.drarenor.app.container.exceptions.DWMethodNotAllowAnonymousException;
import com.drarenor.gateway.output.StandardExceptionOutput;
import com.drarenor.gateway.token.exception.DWTokenVerifyFailedException;
import com.google.gson.Gson;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.springframework.core.Ordered;
import org.springframework.http.HttpStatus;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * The outermost filter of every path: an exception of the filters after it or of the call they
 * lead to is answered in the standard error output, status 401 when the caller is not signed in
 * (no or a refused token, a method that allows no anonymous call), else 500.
 */
public class ExceptionFilter extends OncePerRequestFilter implements Ordered {

	@Override
	public int getOrder() {
		// Highest precedence puts it outside all other filters, so it catches what they throw.
		return Ordered.HIGHEST_PRECEDENCE;
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		try {
			filterChain.doFilter(request, response);
		} catch (Exception e) {
			// Once the response is committed, its status and body can no longer be replaced, so
			// the exception goes on to the container.
			if (response.isCommitted()) {
				throw e;
			}
			writeError(response, e);
		}
	}

	static HttpStatus getStatus(Throwable exception) {
		// The status follows the exception that getTargetException finds, not the ServletException
		// that wraps it.
		Throwable target = StandardExceptionOutput.getTargetException(exception);
		return (target instanceof DWTokenVerifyFailedException || target instanceof DWMethodNotAllowAnonymousException)
				? HttpStatus.UNAUTHORIZED : HttpStatus.INTERNAL_SERVER_ERROR;
	}

	static void writeError(HttpServletResponse response, Throwable exception) throws IOException {
		HttpStatus status = getStatus(exception);
		String json = new Gson().toJson(StandardExceptionOutput.getStandardErrorResult(status, exception));
		// resetBuffer drops any body written before the failure, keeping the headers.
		response.resetBuffer();
		response.setStatus(status.value());
		response.setContentType("application/json;charset=UTF-8");
		response.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
	}
}
