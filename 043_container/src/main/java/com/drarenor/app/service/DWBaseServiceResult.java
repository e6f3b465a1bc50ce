package com.drarenor.app.service;

import java.io.Serializable;

/**
 * 服務標準回傳物件, typed: success (S, in practice Boolean), message and data (D). It is written out
 * as JSON by field; a success until set otherwise. {@link DWServiceResult} is the untyped one.
 */
public class DWBaseServiceResult<S, D> implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Every result starts as a success; because of the unchecked cast, S must accept a Boolean.
	 */
	@SuppressWarnings("unchecked")
	protected S success = (S) Boolean.TRUE;

	protected String message;

	protected D data;

	public DWBaseServiceResult() {
	}

	public DWBaseServiceResult(D data) {
		this.data = data;
	}

	public S getSuccess() {
		return this.success;
	}

	/**
	 * True only when success equals Boolean.TRUE; null or any non-Boolean S gives false.
	 */
	public boolean isSuccess() {
		return Boolean.TRUE.equals(this.success);
	}

	public void setSuccess(S success) {
		this.success = success;
	}

	public String getMessage() {
		return this.message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public D getData() {
		return this.data;
	}

	public void setData(D data) {
		this.data = data;
	}
}
