package com.drarenor.app.dao.mybatis.utils;

import com.drarenor.app.common.DWApplicationConfigUtils;

/**
 * Tables and fields that MyBatis statements write without management fields: setting
 * dap.mybatis.mgmtFieldIgnoreTables (table names) and dap.mybatis.mgmtFieldIgnoreFields
 * ("table.field" items), comma separated, case-insensitive.
 */
public final class DWManagementFieldUtil {

	public static final String KEY_IGNORE_TABLES = "dap.mybatis.mgmtFieldIgnoreTables";

	public static final String KEY_IGNORE_FIELDS = "dap.mybatis.mgmtFieldIgnoreFields";

	private DWManagementFieldUtil() {
	}

	public static boolean isIgnore(String tableName) {
		return DWMybatisIgnoreTenantUtil.isListed(DWApplicationConfigUtils.getProperty(KEY_IGNORE_TABLES), tableName);
	}

	public static boolean isIgnore(String tableName, String fieldName) {
		// A null table ignores nothing, even when the field is listed.
		if (tableName == null) {
			return false;
		}
		// A table listed as a whole ignores every one of its fields.
		if (isIgnore(tableName)) {
			return true;
		}
		// Backquotes are dropped, so table `order` with field remark matches the item
		// order.remark.
		return DWMybatisIgnoreTenantUtil.isListed(DWApplicationConfigUtils.getProperty(KEY_IGNORE_FIELDS),
				tableName.replace("`", "") + "." + fieldName);
	}
}
