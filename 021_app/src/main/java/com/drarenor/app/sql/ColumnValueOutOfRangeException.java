/*
 * Rewrites an out-of-range database error (vendor code 1264) into a message with the table, the
 * field, its declared size and the rejected value. The column name is cut from the error text and
 * the table name comes from SQLParser.fetchTableName. The field is then looked up in metadata, and
 * the value is taken from the row data when that is a Map.
 */
package com.drarenor.app.sql;

import com.drarenor.app.dao.DWDao;
import com.drarenor.app.metadata.rdbms.DWRdbmsField;
import com.drarenor.app.metadata.rdbms.DWRdbmsMetadata;

import java.util.Map;

public class ColumnValueOutOfRangeException extends BaseDaoException {

	public static final int ERROR_CODE = 1264;
	
	/**
	 * The marker carries no leading tab, as database messages have none and the central handler
	 * strips tabs before parsing.
	 */
	public static final String COLUMN_VALUE_OUT_OF_RANGE_PREFIX = "Out of range value for column '";
	
	public static final String COLUMN_VALUE_OUT_OF_RANGE_POSTFIX = "' at";

	public static final int COLUMN_VALUE_OUT_OF_RANGE_PREFIX_INDEX = COLUMN_VALUE_OUT_OF_RANGE_PREFIX.length();
	
	public int getErrorCode() throws Exception {
		return ERROR_CODE;
	}

	public void settingFormat(String message, DWDao dao) throws Exception {
		exceptionMessageFormat = "[资料处理异常][字段值超过范围]资料表=%s(%s)，字段=%s(%s)，栏位长=%s，值=%s";
	}

	public void settingArgument(String message, DWDao dao) throws Exception {
		String tableName = SQLParser.fetchTableName(message);
		String columnName = fetchMessage(message);
		
		DWRdbmsMetadata metadata = this.getMetadata(tableName);
		DWRdbmsField field = (DWRdbmsField) metadata.getField(columnName);
		
		exceptionMessageArgument.add(metadata.getName());
		exceptionMessageArgument.add(metadata.getName());
		exceptionMessageArgument.add(field.getName());
		exceptionMessageArgument.add(field.getName());
		exceptionMessageArgument.add(String.valueOf(field.getSize()));
		
		// 未知 stays when data is not a Map or has no key that matches the column ignoring case; for
		// example, a key QTY matches column qty. The first match ends the search, and
		// String.valueOf prints a null value as null.
		String value = "未知";
		if(data instanceof Map) {
			Map<String,Object> convertData = (Map<String, Object>) data;
			for(Map.Entry<String,Object> dataEntry: convertData.entrySet())
				if(columnName.toLowerCase().equals(dataEntry.getKey().toLowerCase())){
					value = String.valueOf(dataEntry.getValue());
					break;
				}
		}
		exceptionMessageArgument.add(value);
	}
	
	/**
	 * For Out of range value for column 'qty' at row 1, leftIndex is 0 + 31 = 31 and the first '
	 * at sits at 34, giving qty.
	 */
	private String fetchMessage(String message) throws Exception {
		String result = "";
		int leftIndex = message.indexOf(COLUMN_VALUE_OUT_OF_RANGE_PREFIX) + COLUMN_VALUE_OUT_OF_RANGE_PREFIX_INDEX;
		int rightIndex = message.indexOf(COLUMN_VALUE_OUT_OF_RANGE_POSTFIX);
		result = message.substring(leftIndex, rightIndex);
		return result;
	}

}
