/*
 * Mutable bean that holds the DAO connection settings: URL, credentials, driver class, pool sizes,
 * wait time and a column-naming switch. It does no validation or decoding, and each getter returns
 * exactly what the matching setter stored.
 */
package com.drarenor.app.dao.properties;

/**
 * The DAO's data source settings (bean "dw-datasource-properties"): URL, account, pool sizes and
 * driver, as the application configures them (db* keys).
 */
public class DWDaoDataSourceProperties {

	private String dbUrl;

	private String dbUsername;

	private String dbPassword;

	/**
	 * Kept beside the password, but this class never applies it, so getDbPassword returns the
	 * password exactly as it was set.
	 */
	private String dbPasswordEncryptionKey;

	private String jdbcDriverClassName;

	/**
	 * The int pool settings and the wait time default to 0 when their setters are never called.
	 */
	private int dbConnectionInitialSize;

	/**
	 * The only pool size held as an Integer, so it can stay null when unset, unlike the int sizes,
	 * which default to 0.
	 */
	private Integer dbConnectionMaxIdle;

	private int dbConnectionMaxTotal;

	private int dbConnectionMaxWaitMillis;

	private int dbConnectionMinIdle;

	/**
	 * Defaults to false when never set; the flag is only stored here.
	 */
	private boolean dwDaoUnderScoreToCamelCase;

	public void setDbUrl(String dbUrl) {
		this.dbUrl = dbUrl;
	}

	public void setDbUsername(String dbUsername) {
		this.dbUsername = dbUsername;
	}

	public void setDbPassword(String dbPassword) {
		this.dbPassword = dbPassword;
	}

	public void setDbPasswordEncryptionKey(String dbPasswordEncryptionKey) {
		this.dbPasswordEncryptionKey = dbPasswordEncryptionKey;
	}

	public void setJdbcDriverClassName(String jdbcDriverClassName) {
		this.jdbcDriverClassName = jdbcDriverClassName;
	}

	public void setDbConnectionInitialSize(int dbConnectionInitialSize) {
		this.dbConnectionInitialSize = dbConnectionInitialSize;
	}

	/**
	 * Accepts null, and the getter hands that null back unchanged.
	 */
	public void setDbConnectionMaxIdle(Integer dbConnectionMaxIdle) {
		this.dbConnectionMaxIdle = dbConnectionMaxIdle;
	}

	public void setDbConnectionMaxTotal(int dbConnectionMaxTotal) {
		this.dbConnectionMaxTotal = dbConnectionMaxTotal;
	}

	public void setDbConnectionMaxWaitMillis(int dbConnectionMaxWaitMillis) {
		this.dbConnectionMaxWaitMillis = dbConnectionMaxWaitMillis;
	}

	public void setDbConnectionMinIdle(int dbConnectionMinIdle) {
		this.dbConnectionMinIdle = dbConnectionMinIdle;
	}

	public void setDwDaoUnderScoreToCamelCase(boolean dwDaoUnderScoreToCamelCase) {
		this.dwDaoUnderScoreToCamelCase = dwDaoUnderScoreToCamelCase;
	}

	public String getDbUrl() {
		return dbUrl;
	}

	public String getDbUsername() {
		return dbUsername;
	}

	public String getDbPassword() {
		return dbPassword;
	}

	public String getDbPasswordEncryptionKey() {
		return dbPasswordEncryptionKey;
	}

	public String getJdbcDriverClassName() {
		return jdbcDriverClassName;
	}

	public int getDbConnectionInitialSize() {
		return dbConnectionInitialSize;
	}

	public Integer getDbConnectionMaxIdle() {
		return dbConnectionMaxIdle;
	}

	public int getDbConnectionMaxTotal() {
		return dbConnectionMaxTotal;
	}

	public int getDbConnectionMaxWaitMillis() {
		return dbConnectionMaxWaitMillis;
	}

	public int getDbConnectionMinIdle() {
		return dbConnectionMinIdle;
	}

	public boolean isDwDaoUnderScoreToCamelCase() {
		return dwDaoUnderScoreToCamelCase;
	}
}
