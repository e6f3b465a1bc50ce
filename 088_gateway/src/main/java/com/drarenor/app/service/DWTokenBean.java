/*
 * Holds a user profile together with a result of any type; both fields are final, set once in the
 * constructor and read only through getters.
 */
package com.drarenor.app.service;

import java.util.Map;

/**
 * 登入成功时回传, 由结果处理器签发 token 给前端; 带使用者资讯与登入结果
 */
public class DWTokenBean<T> {

	private final Map<String, Object> profile;
	private final T result;

	public DWTokenBean(Map<String, Object> profile, T result) {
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
