/*
 * Base for a call's named arguments; subclasses decide how values are stored and converted, while
 * every subclass shares the idempotent id as a plain mutable field.
 */
package com.drarenor.app.container;

import java.lang.reflect.Parameter;

/**
 * Method參數: 呼叫服務方法時所帶入的參數名稱與值, 以及冪等識別碼
 */
public abstract class DWParameters {

	/**
	 * Null until setIdempotentId is called.
	 */
	private String idempotentId;

	public abstract Integer getCount();

	public abstract String[] getNames();

	/**
	 * 取得指定名稱的參數值, 並轉換為指定型別
	 */
	public abstract Object getValue(String parameterName, Class<?> parameterType) throws Exception;

	/**
	 * 取得對應方法參數的值, 並轉換為該參數的型別
	 */
	public abstract Object getValue(Parameter methodParameter) throws Exception;

	public String getIdempotentId() {
		return this.idempotentId;
	}

	public void setIdempotentId(String idempotentId) {
		this.idempotentId = idempotentId;
	}
}
