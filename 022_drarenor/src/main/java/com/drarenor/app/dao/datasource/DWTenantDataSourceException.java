package com.drarenor.app.dao.datasource;

/**
 * A tenant data source cannot be set up from its configuration.
 */
public class DWTenantDataSourceException extends RuntimeException {

	/**
	 * Unchecked, so the methods that set data sources up need no throws clause.
	 */
	private static final long serialVersionUID = 1L;

	public DWTenantDataSourceException(String message) {
		super(message);
	}

	public DWTenantDataSourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
