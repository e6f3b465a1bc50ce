package com.drarenor.app.http;

import java.util.Map;

/**
 * A remote service call: its path under the proxy, its named parameters and the caller's token.
 */
public class ServiceModel {

	private String invokeURL;
	/**
	 * Parameter name to value.
	 */
	private Map<String, Object> params;
	private String token;

	public String getInvokeURL() {
		return invokeURL;
	}

	public void setInvokeURL(String invokeURL) {
		this.invokeURL = invokeURL;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
