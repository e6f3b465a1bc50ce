/*
 * Answers whether a table is listed in the tenant-ignore setting; isListed is the shared matcher,
 * also used by the management-field rules in DWManagementFieldUtil.
 */
package com.drarenor.app.dao.mybatis.utils;

import com.drarenor.app.common.DWApplicationConfigUtils;

import java.util.Arrays;

/**
 * Tables that MyBatis statements read and write without the tenant condition: setting
 * dap.mybatis.tenantIgnoreTables, comma separated, case-insensitive.
 */
public final class DWMybatisIgnoreTenantUtil {

	public static final String KEY_TENANT_IGNORE_TABLES = "dap.mybatis.tenantIgnoreTables";

	private DWMybatisIgnoreTenantUtil() {
	}

	public static boolean isIgnore(String tableName) {
		return isListed(DWApplicationConfigUtils.getProperty(KEY_TENANT_IGNORE_TABLES), tableName);
	}

	static boolean isListed(String setting, String name) {
		if (setting == null || name == null) {
			return false;
		}
		// Backticks are stripped from the name but not from the setting's entries, so `Order`
		// matches an entry ORDER; a null setting or name gives false.
		String bareName = name.replace("`", "");
		return Arrays.stream(setting.split(",")).map(String::trim).anyMatch(bareName::equalsIgnoreCase);
	}
}
