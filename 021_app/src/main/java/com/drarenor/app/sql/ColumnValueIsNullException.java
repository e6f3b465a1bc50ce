/*
 * Rewrites a null-column database error (vendor code 1048) into a message naming the table and the
 * field. The column name is cut from the text between Column ' and ' cannot be null. The table
 * name comes from SQLParser.fetchTableName, and both names are then looked up in metadata.
 */
package com.drarenor.app.sql;

import com.drarenor.app.dao.DWDao;
import com.drarenor.app.metadata.rdbms.DWRdbmsField;
import com.drarenor.app.metadata.rdbms.DWRdbmsMetadata;

public class ColumnValueIsNullException extends BaseDaoException {

	public static final int ERROR_CODE = 1048;
	
	public static final String COLUMN_VALUE_IS_NULL_PREFIX = "Column '";
	
	public static final String COLUMN_VALUE_IS_NULL_POSTFIX = "' cannot be null";

	public static final int COLUMN_VALUE_IS_NULL_PREFIX_INDEX = COLUMN_VALUE_IS_NULL_PREFIX.length();
	
	public int getErrorCode() throws Exception {
		return ERROR_CODE;
	}

	public void settingFormat(String message, DWDao dao) throws Exception {
		exceptionMessageFormat = "[资料处理异常][字段值不可为空]资料表=%s(%s)，字段=%s(%s)";
	}

	public void settingArgument(String message, DWDao dao) throws Exception {
		String tableName = SQLParser.fetchTableName(message);
		String columnName = fetchMessage(message);
		
		DWRdbmsMetadata metadata = this.getMetadata(tableName);
		DWRdbmsField field = metadata.getField(columnName);
		
		// The format has two slots each for the table and the field, and each pair gets the same
		// metadata name.
		exceptionMessageArgument.add(metadata.getName());
		exceptionMessageArgument.add(metadata.getName());
		exceptionMessageArgument.add(field.getName());
		exceptionMessageArgument.add(field.getName());
	}
	
	/**
	 * For Column 'name' cannot be null, leftIndex is 0 + 8 = 8 and rightIndex is 12, giving name.
	 * If either marker is absent or they are out of order, substring throws, and the handler keeps
	 * the original exception.
	 */
	private String fetchMessage(String message) throws Exception {
		String result = "";
		int leftIndex = message.indexOf(COLUMN_VALUE_IS_NULL_PREFIX) + COLUMN_VALUE_IS_NULL_PREFIX_INDEX;
		int rightIndex = message.indexOf(COLUMN_VALUE_IS_NULL_POSTFIX);
		result = message.substring(leftIndex, rightIndex);
		return result;
	}

}
