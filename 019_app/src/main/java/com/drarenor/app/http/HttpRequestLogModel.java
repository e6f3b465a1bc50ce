/*
 * Mutable holder filled through its setters with one request's URL, headers and body, its start
 * and end times, and the answer's body and status code. Nothing is checked or derived. Fields
 * never set stay null, and the status stays 0.
 */
package com.drarenor.app.http;

import java.time.LocalDateTime;
import java.util.Map;

/**
 * What HttpRequestLogger writes about one request and its answer.
 */
public class HttpRequestLogModel {

	private String url;
	private Map<String, String> requestHeader;
	private String requestBody;
	private LocalDateTime startTime;
	private LocalDateTime endTime;
	private String responseBody;
	/**
	 * A primitive int, so a log written before any answer arrives shows 0 rather than null.
	 */
	private int httpStatusCode;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Map<String, String> getRequestHeader() {
		return requestHeader;
	}

	public void setRequestHeader(Map<String, String> requestHeader) {
		this.requestHeader = requestHeader;
	}

	public String getRequestBody() {
		return requestBody;
	}

	public void setRequestBody(String requestBody) {
		this.requestBody = requestBody;
	}

	public LocalDateTime getStartTime() {
		return startTime;
	}

	public void setStartTime(LocalDateTime startTime) {
		this.startTime = startTime;
	}

	public LocalDateTime getEndTime() {
		return endTime;
	}

	public void setEndTime(LocalDateTime endTime) {
		this.endTime = endTime;
	}

	public String getResponseBody() {
		return responseBody;
	}

	public void setResponseBody(String responseBody) {
		this.responseBody = responseBody;
	}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}

	public void setHttpStatusCode(int httpStatusCode) {
		this.httpStatusCode = httpStatusCode;
	}
}
