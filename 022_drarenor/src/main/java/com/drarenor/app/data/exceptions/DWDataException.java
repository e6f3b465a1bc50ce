/*
 * Runtime exception for the data layer. Constructors given a null code, or no code alongside a
 * message, get the category default from fixErrorCode. The rethrow methods build a message naming
 * the table, the row state and the row index taken from the SQL info, append the underlying
 * error's message, and throw a new DWDataException wrapping the cause. throwI18NException instead
 * looks up a resource-bundle message for the code and throws with that text.
 */
package com.drarenor.app.data.exceptions;

import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.dao.DWDataSetSqlInfo;
import com.drarenor.app.resource.DWApplicationMessageResourceBundleUtils;

public class DWDataException extends DWRuntimeException {

	/**
	 * Prefix for the default code: with "13", fixErrorCode(null) yields "13000".
	 */
	public static String EC_PRIMARY_CATEGORY = "13";
	
	private static final long serialVersionUID = 1L;

	public DWDataException() {
		super();
	}

	public DWDataException(String error_code, String errorMessage) {
		super(fixErrorCode(error_code), errorMessage);
	}

	public DWDataException(String error_code, String errorMessage, Throwable cause) {
		super(fixErrorCode(error_code), errorMessage, cause);
	}
	
	// TODO: 這裡要模仿前面的那個去做 I18N 
	public DWDataException(String errorMessage) {
		// No code is supplied, so the code becomes the default "13000".
		super(fixErrorCode(null), errorMessage);
	}
	
	public DWDataException(String errorMessage, Throwable cause) {
		super(fixErrorCode(null), errorMessage, cause);
	}

	/**
	 * 重新拋出預計的錯誤
	 * 這裡的錯誤訊息格式化格式尚有待討論~
	 * 
	 * @param cause 原本出現的錯誤
	 * @param errorTableName Exception在哪一個DataTable拋出
	 * @param errorOperation Exception在此DateTable中哪一種動作拋出
	 * @param errorSqlInfo 此Exception拋出時的實際操作
	 * @param rowIndex 拋出 Exception的位置
	 * 
	 * - 其實應該封裝在 DWDataSet 裡
	 */
	public void rethrow( Throwable cause , 
			             String errorTableName , 
			             String errorOperation , 
			             DWDataSetSqlInfo errorSqlInfo , 
			             int rowIndex ) {
		
		// The receiver instance is not thrown, and its own state plays no part in the message;
		// only the arguments do.
		String errorMessage = DWDataException.errorMessageFormatter( cause , errorTableName , errorOperation , errorSqlInfo , rowIndex ) ;
		throw new DWDataException( errorMessage , cause ) ; 
		
	}
	
	public void rethrow( String error_code,
			             Throwable cause , 
			             String errorTableName , 
			             String errorOperation , 
			             DWDataSetSqlInfo errorSqlInfo , 
			             int rowIndex ) {
		
		String errorMessage = DWDataException.errorMessageFormatter( cause , errorTableName , errorOperation , errorSqlInfo , rowIndex ) ;
		throw new DWDataException( error_code , errorMessage , cause ) ; 
		
	}
	
	/**
	 * 格式化 Exception errorMessage
	 * 
	 * @param exception 拋出的例外
	 * @param errorTableName Exception在哪一個DataTable拋出
	 * @param errorOperation Exception在此DateTable中哪一種動作拋出
	 * @param errorSqlInfo 此Exception拋出時的實際操作
	 * @param rowIndex 拋出 Exception的位置
	 */
	static String errorMessageFormatter( Throwable exception , 
			                             String errorTableName , 
			                             String errorOperation , 
			                             DWDataSetSqlInfo errorSqlInfo , 
			                             int rowIndex ) {
		
		// errorSqlInfo.get(rowIndex) supplies the row index that is printed, so rowIndex selects
		// an entry in the SQL info rather than being printed directly. A null errorSqlInfo fails
		// here with NullPointerException.
		String errorMessage = String.format( "In DWDataSet. The DWDataTableName : %s ->  DWDataRowState : %s -> DWDataRowIndex : %s is error. " , errorTableName , errorOperation ,
				errorSqlInfo.get(rowIndex).getRowIndex() ); 
		
		// An ExecuteException contributes its cause's message instead of its own, so the wrapped
		// error's text is shown. This path dereferences getCause(), so it expects a cause to be
		// present.
		if (exception instanceof ExecuteException) {
			errorMessage += exception.getCause().getMessage() ; 
		}
		else {
			errorMessage += exception.getMessage() ; 
		}
		return errorMessage;
	}
	
	static String fixErrorCode(String error_code) {
		if(error_code == null) {
			// Null becomes the category prefix plus "000", giving "13000"; any non-null code is
			// returned unchanged.
			return EC_PRIMARY_CATEGORY + "000";
		}
		else {
			//待加 error_code 確認
		}
		return error_code;
	}
	
	public static void throwI18NException(String error_code, Object... parameters) {
		// The code is passed both as the lookup key and as the second argument, together with the
		// parameters, and the returned text becomes the exception message.
		String errorMessage = DWApplicationMessageResourceBundleUtils.getApplicationResourceBundle(error_code, error_code, parameters);
		DWDataException exception = new DWDataException(error_code, errorMessage);
		throw exception;
	}
}
