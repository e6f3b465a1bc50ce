/*
 * Rewrites a too-long database error (vendor code 1406) into a message with the table, the field,
 * its declared size and the offending value. The column name comes from the error text and the
 * table name from SQLParser.fetchTableName. The value comes from the row data when that is a Map;
 * otherwise 未知 is shown.
 */
package com.drarenor.app.sql;

import com.drarenor.app.dao.DWDao;
import com.drarenor.app.metadata.rdbms.DWRdbmsField;
import com.drarenor.app.metadata.rdbms.DWRdbmsMetadata;

import java.util.Map;

public class DataTooLongForColumnException extends BaseDaoException {
	
	public static final int ERROR_CODE = 1406;
	
	public static final String DATA_TOO_LONG_FOR_COLUMN_PREFIX = "Data too long for column '";
	
	public static final String DATA_TOO_LONG_FOR_COLUMN_POSTFIX = "' at";

	public static final int DATA_TOO_LONG_FOR_COLUMN_PREFIX_INDEX = DATA_TOO_LONG_FOR_COLUMN_PREFIX.length();
	
	public int getErrorCode() throws Exception {
		return ERROR_CODE;
	}

	public void settingFormat(String message, DWDao dao) throws Exception {
		exceptionMessageFormat = "[资料处理异常][字段值过长]资料表=%s(%s)，字段=%s(%s)，栏位长=%s，值=%s";
	}

	public void settingArgument(String message, DWDao dao) throws Exception {
		String tableName = SQLParser.fetchTableName(message);
		String columnName = fetchMessage(message);
		
		DWRdbmsMetadata metadata = this.getMetadata(tableName);
		DWRdbmsField field = metadata.getField(columnName);
		
		exceptionMessageArgument.add(metadata.getName());
		exceptionMessageArgument.add(metadata.getName());
		exceptionMessageArgument.add(field.getName());
		exceptionMessageArgument.add(field.getName());
		exceptionMessageArgument.add(String.valueOf(field.getSize()));
		
		String value = "未知";
		if(data instanceof Map) {
			Map<String,Object> convertData = (Map<String, Object>) data;
			// Keys are compared with the column name ignoring case, and the first match ends the
			// search; a null value prints as null.
			for(Map.Entry<String,Object> dataEntry: convertData.entrySet())
				if(columnName.toLowerCase().equals(dataEntry.getKey().toLowerCase())){
					value = String.valueOf(dataEntry.getValue());
					break;
				}
		}
		exceptionMessageArgument.add(value);
	}
	
	/**
	 * For Data too long for column 'name' at row 1, leftIndex is 0 + 26 = 26 and the first ' at
	 * sits at 30, giving name.
	 */
	private String fetchMessage(String message) throws Exception {
		String result = "";
		int leftIndex = message.indexOf(DATA_TOO_LONG_FOR_COLUMN_PREFIX) + DATA_TOO_LONG_FOR_COLUMN_PREFIX_INDEX;
		int rightIndex = message.indexOf(DATA_TOO_LONG_FOR_COLUMN_POSTFIX);
		result = message.substring(leftIndex, rightIndex);
		return result;
	}

}
