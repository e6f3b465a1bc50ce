/*
 * Generic request wrapper whose Gson JSON form is {"std_data": {"parameter": ...}}. @Valid
 * cascades bean validation from the wrapper through std_data into the caller-supplied parameter
 * type.
 */
package com.drarenor.app.eai.pojo;

import com.google.gson.annotations.SerializedName;

import jakarta.validation.Valid;

import java.io.Serializable;

import org.springframework.validation.annotation.Validated;

/**
 * 基礎對外發布 API 參數基礎類別(對應 std_data)
 * 
 * @param <T> 外部實作 std_data 參數內容
 */
@Validated
public class EAIBaseParameter<T> implements Serializable {

	/**
	 * The Constant serialVersionUID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 傳送資料
	 */
	@SerializedName("std_data")
	@Valid
	private StdData<T> stdData;
	
	/**
	 * Returns null when the JSON had no std_data key, since Gson leaves absent fields unset.
	 */
	public StdData<T> getStdData() {
		return stdData;
	}

	public void setStdData(StdData<T> stdData) {
		this.stdData = stdData;
	}

	/**
	 * 文件參數內容
	 */
	public static class StdData<T> implements Serializable {

		/**
		 * The Constant serialVersionUID.
		 */
		private static final long serialVersionUID = 1L;
		
		/**
		 * 參數內容
		 */
		@Valid
		private T parameter;

		public T getParameter() {
			return parameter;
		}

		public void setParameter(T parameter) {
			this.parameter = parameter;
		}
	}
}
