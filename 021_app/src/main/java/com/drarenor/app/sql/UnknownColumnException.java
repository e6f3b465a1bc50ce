/*
 * Maps database error 1054 to a message naming a table and an unknown column. settingArgument gets
 * the table name from the SQL text inside the message through SQLParser.fetchTableName and looks
 * it up with getMetadata. It then adds three arguments in the order that settingFormat's three
 * placeholders expect.
 */
package com.drarenor.app.sql;

import com.drarenor.app.dao.DWDao;
import com.drarenor.app.metadata.rdbms.DWRdbmsMetadata;

/**
 * [1054] [Unknown column 'COL_DOUBLE2' in 'field list']
 * 欄位錯誤
 */
public class UnknownColumnException extends BaseDaoException {

    public static final int ERROR_CODE = 1054;

    public static final String UNKNOWN_COLUMN_PREFIX = "Unknown column '";
    public static final String UNKNOWN_COLUMN_POSTFIX = "' in";
    public static final int UNKNOWN_COLUMN_PREFIX_INDEX = UNKNOWN_COLUMN_PREFIX.length();

    @Override
    public int getErrorCode() throws Exception {
        return ERROR_CODE;
    }

    @Override
    public void settingFormat(String message, DWDao dao) throws Exception {
        String strFormat = "[资料处理异常][字段不存在]资料表=%s(%s)，字段=%s";
        super.exceptionMessageFormat = strFormat;
    }

    @Override
    public void settingArgument(String message, DWDao dao) throws Exception {
        String tableName = "";
        String columnName = "";
        DWRdbmsMetadata metadata = null;
        tableName = SQLParser.fetchTableName(message);
        columnName = fetchMessage(message);
        metadata = getMetadata(tableName);
        // The metadata name fills both the table slot and the parenthesized slot, so it is added
        // twice to keep the argument count at three.
        super.exceptionMessageArgument.add(metadata.getName());
        super.exceptionMessageArgument.add(metadata.getName());
        super.exceptionMessageArgument.add(columnName);
    }

    private String fetchMessage(String message) throws Exception {
        String result = "";
        // Matching is case-sensitive. "Unknown column 'COL_DOUBLE2' in 'field list'" gives
        // COL_DOUBLE2, the text up to the first "' in".
        int leftIndex = message.indexOf(UNKNOWN_COLUMN_PREFIX) + UNKNOWN_COLUMN_PREFIX_INDEX;
        int rightIndex = message.indexOf(UNKNOWN_COLUMN_POSTFIX);
        result = message.substring(leftIndex, rightIndex);
        return result;
    }
}
