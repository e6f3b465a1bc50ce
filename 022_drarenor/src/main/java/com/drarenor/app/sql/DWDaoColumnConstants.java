package com.drarenor.app.sql;

/**
 * 栏位key值使用, 统一varibles
 *
 **/
public class DWDaoColumnConstants {

    /**
     * 自订字段设定表名
     */
    public static final String customizeConfigTableName = "dw_customize_field";


    /**
     * 自订栏位名称
     */
    public static final String customizeColumnName = "cust_field";

    /**
     * 自订栏位所属资料表key
     */
    public static final String customizeConfigColumnTableName = "table_name";

    /**
     * 自订栏位in条件values key 值
     */
    public static final String customizeFieldConfig = "$custFieldsConfig";

    /**
     * 自订栏位与其JSON key之间的分隔符
     */
    public static final String customizeFieldSplitter = "$.";
}
