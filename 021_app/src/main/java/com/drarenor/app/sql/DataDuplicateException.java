/*
 * Rewrites a duplicate-key database error (vendor code 1062) into a message with the table name
 * and the duplicated entry, which is cut from the error text.
 */
package com.drarenor.app.sql;

import com.drarenor.app.dao.DWDao;
import com.drarenor.app.metadata.rdbms.DWRdbmsMetadata;

public class DataDuplicateException extends BaseDaoException {
	
	public static final int ERROR_CODE = 1062;
	
	public static final String DUPLICATE_ENTRY_PREFIX = "Duplicate entry '";
	
	public static final String DUPLICATE_ENTRY_POSTFIX = "' for key";

	public static final int DUPLICATE_ENTRY_PREFIX_INDEX = DUPLICATE_ENTRY_PREFIX.length();
	
	public int getErrorCode() throws Exception {
		return ERROR_CODE;
	}

	public void settingFormat(String message, DWDao dao) throws Exception {
		exceptionMessageFormat = "[资料处理异常][资料重复]资料表=%s(%s)，值=%s";
	}

	public void settingArgument(String message, DWDao dao) throws Exception {
		String tableName = SQLParser.fetchTableName(message);
		String duplicateEntry = fetchMessage(message);
		
		DWRdbmsMetadata metadata = this.getMetadata(tableName);
		
		// Three arguments fill three slots: the table name twice, then the entry.
		exceptionMessageArgument.add(metadata.getName());
		exceptionMessageArgument.add(metadata.getName());
		exceptionMessageArgument.add(duplicateEntry);
	}
	
	/**
	 * For Duplicate entry 'a-1' for key 'PRIMARY', leftIndex is 0 + 17 = 17 and ' for key sits at
	 * 20, giving a-1. Only the first occurrence of ' for key counts.
	 */
	private String fetchMessage(String message) throws Exception {
		String result = "";
		int leftIndex = message.indexOf(DUPLICATE_ENTRY_PREFIX) + DUPLICATE_ENTRY_PREFIX_INDEX;
		int rightIndex = message.indexOf(DUPLICATE_ENTRY_POSTFIX);
		result = message.substring(leftIndex, rightIndex);
		return result;
	}

}
