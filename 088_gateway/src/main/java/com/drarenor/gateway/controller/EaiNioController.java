/*
 * Runs EaiController's invoke and syncProd work as Callables on another thread, carrying over the
 * calling request and its service context.
 */
package com.drarenor.gateway.controller;

import com.drarenor.app.service.DWServiceContext;
import com.drarenor.gateway.utils.HttpServerletUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.util.concurrent.Callable;

import org.springframework.http.ResponseEntity;

/**
 * EaiController's work done off the request thread (Spring MVC async requests), in the service
 * context of the request.
 */
public class EaiNioController {

	public Callable<ResponseEntity<String>> eai() {
		return async(request -> EaiController.invoke(request, false));
	}

	public Callable<ResponseEntity<String>> callback() {
		return async(request -> EaiController.invoke(request, true));
	}

	public Callable<ResponseEntity<String>> syncProd() {
		return async(EaiController::syncProd);
	}

	private interface Work {
		ResponseEntity<String> run(HttpServletRequest request) throws Exception;
	}

	private static Callable<ResponseEntity<String>> async(Work work) {
		// Request and context are read here, on the request thread, because the Callable runs
		// later on a thread where neither is bound.
		HttpServletRequest request = HttpServerletUtil.getRequest();
		DWServiceContext context = DWServiceContext.getContext();
		return () -> {
			DWServiceContext.setContext(context);
			try {
				return work.run(request);
			} finally {
				// Removes the context set above, whether the work returns or throws, so the worker
				// thread does not keep this request's context.
				DWServiceContext.getContext().remove();
			}
		};
	}
}
