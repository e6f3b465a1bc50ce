/*
 * A pageable query info whose no-argument form uses the table name "deprecated".
 */
package com.drarenor.app.dao;

@Deprecated
public class DWOpenWindowQueryInfo extends DWPagableQueryInfo {

	public DWOpenWindowQueryInfo() {
		super("deprecated");
	}

	public DWOpenWindowQueryInfo(String tableName) {
		super(tableName);
	}
}
