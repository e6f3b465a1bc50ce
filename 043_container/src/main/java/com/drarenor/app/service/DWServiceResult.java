/*
 * Untyped result that fixes success to Boolean and data to Object; the one-argument constructor
 * marks success and leaves the message null.
 */
package com.drarenor.app.service;

/**
 * 服務標準回傳物件: 是否成功、訊息與資料
 */
public class DWServiceResult extends DWBaseServiceResult<Boolean, Object> {

	private static final long serialVersionUID = 1L;

	public DWServiceResult() {
	}

	public DWServiceResult(Object data) {
		this(true, null, data);
	}

	public DWServiceResult(boolean success, String message, Object data) {
		this.success = success;
		this.message = message;
		this.data = data;
	}
}
