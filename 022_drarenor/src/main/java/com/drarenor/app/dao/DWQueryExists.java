/*
 * Holds the sub query of an EXISTS condition item; DWQueryNotExists reuses it for NOT EXISTS.
 */
package com.drarenor.app.dao;

/**
 * Condition item EXISTS (sub query).
 */
public class DWQueryExists implements DWQueryElement {

	private static final long serialVersionUID = 1L;

	private DWQueryInfo subQueryInfo;

	public DWQueryExists(DWQueryInfo subQueryInfo) {
		this.subQueryInfo = subQueryInfo;
	}

	public DWQueryInfo getSubQueryInfo() {
		return this.subQueryInfo;
	}
}
