/*
 * Extends the basic row with error columns, so code that fills the basic fields works on error
 * rows too; the three added fields start null.
 */
package com.drarenor.app.log.operation.model;

/**
 * 對應服務log db中的表格 dw_log_operation_error: 與基本紀錄相同的欄位, 加上錯誤類型、錯誤訊息與出錯的程式
 */
public class DWLogOperationErrorEntity extends DWLogOperationBasicEntity {

	private String errorType;

	private String errorMessage;

	/**
	 * A free String whose format this class does not check.
	 */
	private String progImpl;

	public String getErrorType() {
		return errorType;
	}

	public void setErrorType(String errorType) {
		this.errorType = errorType;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getProgImpl() {
		return progImpl;
	}

	public void setProgImpl(String progImpl) {
		this.progImpl = progImpl;
	}
}
