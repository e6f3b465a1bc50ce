/*
 * There are no setters, so values come only from the two-argument constructor; the empty one
 * leaves both null. The direction is a free string that is never checked against ASC or DESC.
 */
package com.drarenor.app.dao;

import java.io.Serializable;

/**
 * One ORDER BY item: field name and direction (ASC/DESC).
 */
public class DWQueryOrderby implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String orderby;

	public DWQueryOrderby() {
	}

	public DWQueryOrderby(String name, String orderby) {
		this.name = name;
		this.orderby = orderby;
	}

	public String getName() {
		return this.name;
	}

	public String getOrderby() {
		return this.orderby;
	}
}
