package com.drarenor.app.sql;

import com.drarenor.app.common.DWApplicationConfigUtils;

/**
 * Facts about the database of the application, from its settings (dbUrl, jdbcDriverClassName).
 */
public final class DBUtils {

	private DBUtils() {
	}

	/**
	 * @return true when the database is a Dameng DM8
	 */
	public static boolean isDM8() {
		String dbUrl = DWApplicationConfigUtils.getProperty("dbUrl", "");
		String driver = DWApplicationConfigUtils.getProperty("jdbcDriverClassName", "");
		// Either match is enough. The URL prefix ignores case, but the driver class name must
		// match exactly.
		return dbUrl.toLowerCase().startsWith("jdbc:dm:") || driver.startsWith("dm.jdbc.");
	}
}
