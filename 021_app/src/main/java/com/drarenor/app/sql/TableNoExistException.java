/*
 * Maps database error 1146 to a message naming the missing table. settingFormat sets a
 * one-placeholder template on the inherited format field, and settingArgument adds the one
 * matching argument: the table name cut from the driver message.
 */
package com.drarenor.app.sql;

import com.drarenor.app.dao.DWDao;

/**
 * [1146] [Table 'Table_Temp_ABC' doesn't exist]
 * 資料表不存在
 */
public class TableNoExistException extends BaseDaoException {

    public static final int ERROR_CODE = 1146;

    public static final String TABLE_NO_EXIST_PREFIX = "Table '";
    public static final String TABLE_NO_EXIST_POSTFIX = "' doesn't exist";
    public static final int TABLE_NO_EXIST_PREFIX_INDEX = TABLE_NO_EXIST_PREFIX.length();

    @Override
    public int getErrorCode() throws Exception {
        return ERROR_CODE;
    }

    @Override
    public void settingFormat(String message, DWDao dao) throws Exception {
        String strFormat = "[资料处理异常][资料表不存在]资料表=%s";
        super.exceptionMessageFormat = strFormat;
    }

    @Override
    public void settingArgument(String message, DWDao dao) throws Exception {
        String tableName = "";
        tableName = fetchMessage(message);
        super.exceptionMessageArgument.add(tableName);
    }


    private String fetchMessage(String message) throws Exception {
        String result = "";
        // For "Table 'Table_Temp_ABC' doesn't exist", leftIndex falls just past the opening quote
        // and rightIndex at the closing quote, which gives Table_Temp_ABC. If the closing text is
        // absent, rightIndex is -1 and substring throws.
        int leftIndex = message.indexOf(TABLE_NO_EXIST_PREFIX) + TABLE_NO_EXIST_PREFIX_INDEX;
        int rightIndex = message.indexOf(TABLE_NO_EXIST_POSTFIX);
        result = message.substring(leftIndex, rightIndex);
        return result;
    }
}
