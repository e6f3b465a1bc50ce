package com.drarenor.app.service;

import java.io.Serializable;

/**
 * 服務標準回傳物件: 是否成功、訊息與資料
 */
public class DWServiceResult implements Serializable {

	private static final long serialVersionUID = 1L;

	protected boolean success = true;

	protected String message;

	protected Object data;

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

	public boolean isSuccess() {
		return this.success;
	}

	public boolean getSuccess() {
		return this.success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return this.message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Object getData() {
		return this.data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
