/*
 * Holds two constants whose toString returns the stored text, which matches each constant's name.
 */
package com.drarenor.app.dao.dbutils;

public enum DecryptColumnType {
    CHAR("CHAR"),INT("INT");

    private String value;

    DecryptColumnType(String value){
        this.value=value;
    }

    @Override
    public String toString() {
        return value;
    }
}
