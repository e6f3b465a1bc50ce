/*
 * Immutable pair set once in the constructor; the body is kept exactly as given, null included.
 */
package com.drarenor.app.http;

/**
 * Status code and body of an answer.
 */
public class HttpResponseModel {

	private final int httpStatusCode;
	private final String responseBody;

	public HttpResponseModel(int httpStatusCode, String responseBody) {
		this.httpStatusCode = httpStatusCode;
		this.responseBody = responseBody;
	}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}

	public String getResponseBody() {
		return responseBody;
	}
}
