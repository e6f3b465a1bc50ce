package com.drarenor.app.dao;

/**
 * Condition item NOT EXISTS (sub query).
 */
public class DWQueryNotExists extends DWQueryExists {

	/**
	 * Extends DWQueryExists, so an instanceof DWQueryExists check also matches NOT EXISTS items.
	 */
	private static final long serialVersionUID = 1L;

	public DWQueryNotExists(DWQueryInfo subQueryInfo) {
		super(subQueryInfo);
	}
}
