/*
 * A pageable query info for a given table that also carries a select-window id, which is set and
 * read as a plain string.
 */
package com.drarenor.app.dao;

public class DWSelectWindowQueryInfo
	extends DWPagableQueryInfo {

	private String selectWindowId;

	public DWSelectWindowQueryInfo(String tableName) {
		super(tableName);
	}

	public String getSelectWindowId() {
		return selectWindowId;
	}

	public void setSelectWindowId(String selectWindowId) {
		this.selectWindowId = selectWindowId;
	}


}
