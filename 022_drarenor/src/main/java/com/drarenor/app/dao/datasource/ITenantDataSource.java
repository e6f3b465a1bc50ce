package com.drarenor.app.dao.datasource;

/**
 * The data sources of the tenants of a module, from which a DAO takes the QueryRunner of the
 * calling tenant.
 */
public interface ITenantDataSource {

	/**
	 * Loads the data sources of the current module.
	 */
	void initialize();

	/**
	 * Loads the data sources of the given module.
	 */
	void initialize(String moduleName);

	/**
	 * @return true when tenants are routed to their own data sources
	 */
	boolean isMultipleDatasouce();

	/**
	 * @return the QueryRunner of the calling tenant, null when the tenant has none of its own
	 */
	Object getRunnerFromRepository();
}
