/*
 * Mutable carrier for one outgoing request: URL, headers, body, the names of the content type,
 * encoding and character set, and four connection-tuning numbers. Setters store values as given,
 * with no copy and no validation. A caller that changes its header map after handing it over
 * therefore changes the model too.
 */
package com.drarenor.app.http;

import java.util.Map;

/**
 * One POST for HttpRequester: target, headers, body and the connection settings of the shared
 * client (timeouts in seconds).
 */
public class HttpRequestModel {

	private String url;
	private Map<String, String> requestHeader;
	private String requestBody;
	/**
	 * The content type, encoding and character set are three separate strings, and nothing checks
	 * that they agree.
	 */
	private String contentType;
	private String encode;
	private String charSet;
	/**
	 * The four int settings are 0 when never set; how 0 is treated is decided by the code that
	 * builds the client from them.
	 */
	private int connectionTimeout;
	private int soTimeout;
	private int connectionPoolRequestTimeout;
	private int maxTotalConnections;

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

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getEncode() {
		return encode;
	}

	public void setEncode(String encode) {
		this.encode = encode;
	}

	public String getCharSet() {
		return charSet;
	}

	public void setCharSet(String charSet) {
		this.charSet = charSet;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getSoTimeout() {
		return soTimeout;
	}

	public void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}

	public int getConnectionPoolRequestTimeout() {
		return connectionPoolRequestTimeout;
	}

	public void setConnectionPoolRequestTimeout(int connectionPoolRequestTimeout) {
		this.connectionPoolRequestTimeout = connectionPoolRequestTimeout;
	}

	public int getMaxTotalConnections() {
		return maxTotalConnections;
	}

	public void setMaxTotalConnections(int maxTotalConnections) {
		this.maxTotalConnections = maxTotalConnections;
	}
}
