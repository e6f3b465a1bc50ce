/*
 * Holds the string keys under which relational column and table properties are stored as named
 * attributes. DWRdbmsField writes and reads the column keys (type, size, scale, nullability,
 * primary key, default, version-control and auto-increment markers). DWRdbmsMetadata reads the
 * table keys for hint field and delete constraint, and counts the delete constraint as set only
 * when its value is "y" in either case.
 */
package com.drarenor.app.metadata.rdbms;

public final class DWRdbmsAttributes {
	//字段类型
	public static String RDBMS_VALUE_TYPE = "rdbms.valuetype";

	//字段宽度
	public static String RDBMS_SIZE = "rdbms.size";

	//字段精度
	public static String RDBMS_SCALE = "rdbms.scale";

	//是否为空
	public static String RDBMS_NULLABLE = "rdbms.nullable";

	//是否为主键
	public static String RDBMS_PRIMARY_KEY = "rdbms.primarykey";

	//预设值
	public static String RDBMS_DEFAULT_VALUE = "rdbms.defaultvalue";

	//版本控制字段
	public static String RDBMS_VERSION_CONTROL = "rdbms.versioncontrol";

	//自增字段
	public static String RDBMS_AUTO_INCREMENT = "rdbms.autoincrement";

	//表显示名称
	public static String RDBMS_TABLE_DISPLAYNAME = "rdbms.table.displayname";

	//描述
	public static String RDBMS_TABLE_DESCRIPTION = "rdbms.table.description";

	//validation
	public static String RDBMS_VALIDATION_NULL = "rdbms.vd.null";

	//DELETECONSTRAINT
	public static String RDBMS_DELETECONSTRAINT = "rdbms.table.deleteconstraint";
	
	//提示表內的哪個字段
	public static String RDBMS_HINTFIELD = "rdbms.table.hintfield";

	//新建、更新的預設值
	public static String RDBMS_INSERT_DEFAULT_VALUE = "rdbms.table.insertdefaultvalue";
	public static String RDBMS_UPDATE_DEFAULT_VALUE = "rdbms.table.updatedefaultvalue";
}
