/*
 * Holds process-wide tenant settings in static fields and builds the placeholder tags that mark
 * tenant columns and values in SQL text. Setters change the shared state for every caller in the
 * JVM, and getters read it back. The tenant column name must be set through setTenantColumnName
 * before getTenantColumnName or either column-based tag getter is called, or they throw.
 */
package com.drarenor.utils;

import com.drarenor.app.container.exceptions.DWRuntimeException;

public class DWTenantUtils {
	
	private static String iamTenantSidKey = "tenantSid";
	private static String iamTenantIdKey = "tenantId";
	
	private static boolean tenantEnabled = true;
	
	/**
	 * Defaults to false; this class only stores and returns it.
	 */
	private static boolean noneTenantEnvRequiresTenantSid = false;
	
	public static boolean isNoneTenantEnvRequiresTenantSid() {
		return noneTenantEnvRequiresTenantSid;
	}

	public static void setNoneTenantEnvRequiresTenantSid(boolean noneTenantEnvRequiresTenantSid) {
		DWTenantUtils.noneTenantEnvRequiresTenantSid = noneTenantEnvRequiresTenantSid;
	}

	private static boolean noneTenantEnvRequiresTenantProfile = false;

	public static boolean isNoneTenantEnvRequiresTenantProfile() {
		return noneTenantEnvRequiresTenantProfile;
	}

	public static void setNoneTenantEnvRequiresTenantProfile(boolean noneTenantEnvRequiresTenantProfile) {
		DWTenantUtils.noneTenantEnvRequiresTenantProfile = noneTenantEnvRequiresTenantProfile;
	}

	public static void setTenantEnabled(boolean tenantEnabled) {
		DWTenantUtils.tenantEnabled = tenantEnabled;
	}
	
	private static String tenantColumnName = "tenantsid";
	//使用者如有特殊自訂的欄位名稱，可以呼叫setTenantColumnName進行變更
	public static void setTenantColumnName(String tenantColumnName) {
		DWTenantUtils.tenantColumnName = tenantColumnName;
		// Marks the name as configured, which unlocks getTenantColumnName; passing the default
		// name still sets the flag.
		tenantColumnNameAlreadySet = true;
	}
	
	/**
	 * Starts false, so the default "tenantsid" is never returned until the setter has run.
	 */
	private static boolean tenantColumnNameAlreadySet  = false;

	private static String tenantTagByColumnName = "${" + tenantColumnName + "}";
	private static String sqlTenantNameTag = "${tenantName}";
	private static String sqlTenantValueTag = "${tenantValue}";
	
	//Sql Ignore Type
	private static String tenantIgnoreTagByColumnName = "-${" + tenantColumnName + "}";
	/**
	 * Ignore tags are the normal tag with a leading "-", so "${tenantName}" becomes
	 * "-${tenantName}".
	 */
	private static String sqlIgnoreTenantNameTag = "-" + sqlTenantNameTag;
	private static String sqlIgnoreTenantValueTag = "-" + sqlTenantValueTag;
	
	/**
	 * @return the tenantTagByColumnName
	 */
	public static String getTenantTagByColumnName() {
		// Built on each call from the current name, so after setTenantColumnName("tenant_no") this
		// returns "${tenant_no}"; it throws if no name has been set.
		return "${" + getTenantColumnName() + "}";
	}

	/**
	 * @return the tenantIgnoreTagByColumnName
	 */
	public static String getTenantIgnoreTagByColumnName() {
		// Same rule with a leading "-", giving "-${tenant_no}" for the example above.
		return "-${" + getTenantColumnName() + "}";
	}

	/**
	 * @return the tenantEnabled
	 */
	public static boolean isTenantenabled() {
		return tenantEnabled;
	}

	/**
	 * @return the tenantColumnName
	 */
	public static String getTenantColumnName() {
		// Fails with DWRuntimeException instead of falling back to the default name.
		if(tenantColumnNameAlreadySet)
			return tenantColumnName;
		else
			throw new DWRuntimeException("tenantColumnName 還沒有被自動設定，請聯繫API平台中心！");
	}

	/**
	 * @return the iamTenantSidKey
	 */
	public static String getIAMTenantSidKey() {
		return iamTenantSidKey;
	}

	/**
	 * @return the sqlTenantNameTag
	 */
	public static String getSqlTenantNameTag() {
		return sqlTenantNameTag;
	}

	/**
	 * @return the sqlTenantValueTag
	 */
	public static String getSqlTenantValueTag() {
		return sqlTenantValueTag;
	}

	/**
	 * @return the sqlIgnoreTenantNameTag
	 */
	public static String getSqlIgnoreTenantNameTag() {
		return sqlIgnoreTenantNameTag;
	}

	/**
	 * @return the sqlIgnoreTenantValueTag
	 */
	public static String getSqlIgnoreTenantValueTag() {
		return sqlIgnoreTenantValueTag;
	}

	public static String getIamTenantIdKey() {
		return iamTenantIdKey;
	}
	
}
