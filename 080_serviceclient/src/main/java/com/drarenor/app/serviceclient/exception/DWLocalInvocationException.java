/*
 * Turns a failure from a local call into an invocation exception that carries the standard error
 * body as JSON, built once in the constructor. A cause that is a DWException maps to 400 and any
 * other cause to 500. getEntity then gives that JSON back, either as the raw string or parsed by
 * the shared Gson into the type asked for.
 */
package com.drarenor.app.serviceclient.exception;

import com.drarenor.app.container.exceptions.DWException;
import com.drarenor.app.container.exceptions.DWInvocationException;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.gateway.output.StandardExceptionOutput;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.Map;

import org.springframework.http.HttpStatus;

public class DWLocalInvocationException extends DWInvocationException {
	private String standardErrorResult;

	public DWLocalInvocationException(String message, Throwable cause) {
		super(message, cause);

		// 使用標準格式回應例外
		HttpStatus httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;
		// Only DWException causes count as client errors; a null cause or any other throwable
		// keeps 500.
		if (cause instanceof DWException) {
			httpStatus = HttpStatus.BAD_REQUEST;
		}

		Map<String, Object> standardErrorMessage = StandardExceptionOutput.getStandardErrorResult(httpStatus, cause);
		// The JSON is serialized using the map's runtime class, so each later getEntity call
		// parses this fixed string.
		this.standardErrorResult = DWGsonProvider.getGson().toJson(standardErrorMessage, standardErrorMessage.getClass());
	}

	public <T> T getEntity(Type entityTypeOfT) {
		T entity = null;

		Gson gson = DWGsonProvider.getGson();

		// Returns the stored JSON directly, since parsing it as a String would fail on an object
		// body.
		if (entityTypeOfT == String.class) {
			return (T) standardErrorResult;
		}

		// 將標準格式回應反序列化
		entity = (T)gson.fromJson(this.standardErrorResult, entityTypeOfT);

		return entity;
	}

	/**
	 * Delegates through the Type overload so both entry points share the String shortcut.
	 */
	public <T> T getEntity(Class<T> entityType) {
		return getEntity((Type)entityType);
	}

}
