/*
 * Holds a table's name and remark as two public, mutable fields.
 */
package com.drarenor.app.sql;

// 如果需要更详细的描述，直接增长成一个bean
public class TableMetaData {
    public String name;
    public String remark;
}
