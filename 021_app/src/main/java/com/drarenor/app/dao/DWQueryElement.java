/*
 * Marks what a condition can hold. Its tableName field is an implicit static final constant, not
 * state kept per element.
 */
package com.drarenor.app.dao;

import java.io.Serializable;

public interface DWQueryElement extends Serializable {
	String tableName = "";
}
