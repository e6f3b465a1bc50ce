package com.drarenor.app.metadata;

import java.io.Serializable;

/**
 * An attribute found by its name (e.g. "rdbms.primarykey"); a bare one is a flag.
 */
public class DWNamedAttribute implements DWAttribute, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Lookups match on this name, and setName can change it after creation, so an attribute can
	 * stop matching the name it was stored under.
	 */
	private String name;

	public DWNamedAttribute(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
