/*
 * Holds a user profile together with a login result of any type; both are final, set once in the
 * constructor and read through getters.
 */
package com.drarenor.app.service;

import java.util.Map;

/**
 * 登入服务的结果: 使用者资讯与登入结果, 由结果处理器转为 token
 */
public class DWLoginResult<T> {

	private final Map<String, Object> profile;
	private final T result;

	public DWLoginResult(Map<String, Object> profile, T result) {
		this.profile = profile;
		this.result = result;
	}

	public Map<String, Object> getProfile() {
		return profile;
	}

	public T getResult() {
		return result;
	}
}
