package com.drarenor.app.dao.properties.merge;

import com.drarenor.app.dao.properties.DWDaoDataSourceProperties;

/**
 * The data source settings in a program that merges several applications
 * (dap.multiple-app-env=true).
 */
public class DWDaoMultipleAppDataSourceProperties extends DWDaoDataSourceProperties {

	private final boolean multipleAppEnv;

	public DWDaoMultipleAppDataSourceProperties(Boolean multipleAppEnv) {
		// A null flag counts as false; only Boolean.TRUE turns it on.
		this.multipleAppEnv = Boolean.TRUE.equals(multipleAppEnv);
	}
}
