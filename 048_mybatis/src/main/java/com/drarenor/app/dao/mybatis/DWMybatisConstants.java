package com.drarenor.app.dao.mybatis;

/**
 * A constants definition class for mybatis.
 */
public class DWMybatisConstants {
	
	//mybatis properties prefixname
	public static final String MYBATIS_PROPERTIES_PREFIX="dap.mybatis";
	//configuration bean for mybatis properties
	public static final String BEAN_CONFIGURATION_PROPERTIES="dw-mybatis-properties";
	
	//configuration bean for mybatis dao
	public static final String BEAN_CONFIGURATION_DAO="dw-mybatis-dao";
	
	/** mybatis sql tag使用 */
	public static final String TAG_Affix = "%%";

	/** tenant stuffs */
	public static final String dwMybatisDataOption = "dw-mybatis-data-option";

	/**
	 * Keys under which mapped statement details are stored; readers must use these same strings,
	 * so renaming one breaks lookups elsewhere.
	 */
	public static final String mappedStatement_sqlId = "sqlId";
	public static final String mappedStatement_sqlCommandType = "sqlCommandType";
	public static final String mappedStatement_dataOptions = "dataOptions";

	public static final String mappedStatement_sqlParameters = "sqlParameters";

	/**
	 * Read once when the class loads, so the system property must be set before first use; without
	 * it the tenant column is tenantsid.
	 */
	public static final String tenantColumnname = System.getProperty("tenantColumnname", "tenantsid");
	public static final String tenantName = "tenantName";
	public static final String tenantValue = "tenantValue";

	/** log operation doc properties key values */
	public static final String logOperationIsLogBasic = "isLogRecord";
	/**
	 * Keys in the log operation document; isLogRecord gates basic logging, and sqlMap holds the
	 * statement and parameters entries below.
	 */
	public static final String logOperationIsLogSql = "isLogSqlRecord";
	public static final String logOperationSqlMap = "sqlMap";
	public static final String logOperationSqlMapStatement = "statement";
	public static final String logOperationSqlMapParameters = "parameters";
}
