/*
 * Rewrites a type-mismatch database error (vendor code 1366) into a message with the table, the
 * field, the field's value type from metadata and the rejected value. Unlike the length and range
 * translators, both the value and the column name are cut from the error text itself, not taken
 * from the row data.
 */
package com.drarenor.app.sql;

import com.drarenor.app.dao.DWDao;
import com.drarenor.app.metadata.rdbms.DWRdbmsField;
import com.drarenor.app.metadata.rdbms.DWRdbmsMetadata;

public class ColumnValueTypeNotMatchException extends BaseDaoException {

	public static final int ERROR_CODE = 1366;
	
	public static final String COLUMN_VALUE_PREFIX = "value: '";
	
	public static final String COLUMN_VALUE_POSTFIX = "' for";

	public static final int COLUMN_VALUE_PREFIX_INDEX = COLUMN_VALUE_PREFIX.length();
	
	public static final String COLUMN_NAME_PREFIX = "column '";
	
	public static final String COLUMN_NAME_POSTFIX = "' at";

	public static final int COLUMN_NAME_PREFIX_INDEX = COLUMN_NAME_PREFIX.length();
	
	public int getErrorCode() throws Exception {
		return ERROR_CODE;
	}

	public void settingFormat(String message, DWDao dao) throws Exception {
		exceptionMessageFormat = "[资料处理异常][字段资料型态不符]资料表=%s(%s)，字段=%s(%s)，栏位型態=%s，值=%s";
	}

	public void settingArgument(String message, DWDao dao) throws Exception {
		String tableName = SQLParser.fetchTableName(message);
		String columnValue = fetchColumnValueMessage(message);
		String columnName = fetchColumnNameMessage(message);
		
		DWRdbmsMetadata metadata = this.getMetadata(tableName);
		DWRdbmsField field = metadata.getField(columnName);
		
		// Six arguments fill the six slots, with the table name and the field name each filling
		// two.
		exceptionMessageArgument.add(metadata.getName());
		exceptionMessageArgument.add(metadata.getName());
		exceptionMessageArgument.add(field.getName());
		exceptionMessageArgument.add(field.getName());
		exceptionMessageArgument.add(field.getValueType());
		exceptionMessageArgument.add(columnValue);
	}
	
	/**
	 * For Incorrect integer value: 'abc' for column 'age' at row 1, leftIndex is 18 + 8 = 26 and
	 * the first ' for sits at 29, giving abc. Only the first occurrence of each marker counts, so
	 * a value that itself contains ' for is cut there.
	 */
	private String fetchColumnValueMessage(String message) throws Exception {
		String result = "";
		int leftIndex = message.indexOf(COLUMN_VALUE_PREFIX) + COLUMN_VALUE_PREFIX_INDEX;
		int rightIndex = message.indexOf(COLUMN_VALUE_POSTFIX);
		result = message.substring(leftIndex, rightIndex);
		return result;
	}
	
	/**
	 * In the same message, column ' starts at 35, so leftIndex is 43; ' at sits at 46, giving age.
	 */
	private String fetchColumnNameMessage(String message) throws Exception {
		String result = "";
		int leftIndex = message.indexOf(COLUMN_NAME_PREFIX) + COLUMN_NAME_PREFIX_INDEX;
		int rightIndex = message.indexOf(COLUMN_NAME_POSTFIX);
		result = message.substring(leftIndex, rightIndex);
		return result;
	}

}
