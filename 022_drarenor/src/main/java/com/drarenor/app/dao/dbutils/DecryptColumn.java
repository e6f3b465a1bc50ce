/*
 * A mutable holder pairing a column name with a DecryptColumnType (CHAR or INT). It has only a
 * constructor, getters and setters, and it checks neither value, so either field may be null.
 */
package com.drarenor.app.dao.dbutils;

public class DecryptColumn {
    private String columnName;
    private DecryptColumnType decryptColumnType;

    public DecryptColumn(String columnName, DecryptColumnType decryptColumnType) {
        this.columnName = columnName;
        this.decryptColumnType = decryptColumnType;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public DecryptColumnType getDecryptColumnType() {
        return decryptColumnType;
    }

    public void setDecryptColumnType(DecryptColumnType decryptColumnType) {
        this.decryptColumnType = decryptColumnType;
    }
}
