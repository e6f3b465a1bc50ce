package com.obnenia.component.serviceclient.api;

import java.util.Map;

import org.springframework.http.HttpStatus;

/**
 * The error body answered for an exception.
 */
public interface ErrorResultProvider {

	/**
	 * The status comes with the exception, so one exception type may get different bodies.
	 */
	Map<String, Object> get(HttpStatus httpStatus, Throwable exception);
}
