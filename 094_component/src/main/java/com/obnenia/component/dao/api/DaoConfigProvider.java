package com.obnenia.component.dao.api;

import java.util.Properties;

/**
 * The settings the DAO reads from its host: Seata switch, application id, module and
 * application layer properties, tenant column and SQL tags, the data source of the request.
 */
public interface DaoConfigProvider {

	/**
	 * The Seata switch and the app id come back as text, with a default that each caller supplies.
	 */
	String getSeataEnabled(String defaultValue);

	String getAppId(String defaultValue);

	String getModuleLayerValue(String propertiesName, String moduleName, String key);

	String getModuleLayerValue(String propertiesName, String moduleName, String key, String defaultValue);

	Properties getModuleLayerProperties(String propertiesName, String moduleName);

	String getApplicationLayerValue(String propertiesName, String key);

	String getApplicationLayerValue(String propertiesName, String key, String defaultValue);

	Properties getApplicationLayerProperties(String propertiesName);

	boolean isTenantenabled();

	String getIAMTenantSidKey();

	String getTenantColumnName();

	String getTenantTagByColumnName();

	String getSqlTenantNameTag();

	String getSqlTenantValueTag();

	/**
	 * The ignore tags form a second trio of column, name tag and value tag, parallel to the tenant
	 * ones.
	 */
	String getTenantIgnoreTagByColumnName();

	String getSqlIgnoreTenantNameTag();

	String getSqlIgnoreTenantValueTag();

	String getDataSource();
}
