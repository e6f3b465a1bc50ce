package com.drarenor.app.ddl.enums;

/**
 * Kinds of table index.
 */
public enum IndexEnum {
	/**
	 * INDEX allows duplicate keys and UNIQUE_INDEX does not.
	 */
	INDEX,
	UNIQUE_INDEX
}
