package com.drarenor.app.data;

import java.io.Serializable;

/**
 * Per-table statement options of a data set operation.
 */
public class DWDataTableStatementOption implements Serializable {

	/**
	 * Keep at 1L until the serialized form becomes incompatible.
	 */
	private static final long serialVersionUID = 1L;
}
