package com.drarenor.app.dao;

/**
 * Condition that one statement applies to many rows at once (e.g. a delete by condition instead
 * of by primary key); the tenant filter wraps it so it cannot reach other tenants' rows.
 */
public class DWBatchCondition extends DWQueryCondition {

	/**
	 * Adds no members; the class alone marks the condition as one that applies to many rows.
	 */
	private static final long serialVersionUID = 1L;
}
