/*
 * The two ways a condition can join its items, each carrying its SQL keyword in lower case.
 */
package com.drarenor.app.dao;

import java.io.Serializable;

public enum DWQueryJoinOperator implements Serializable {
	AND("and"), OR("or");
	private String value;

	DWQueryJoinOperator(final String value){
		this.value=value;
	}

	public String getValue() {
		return this.value;
	}
}
