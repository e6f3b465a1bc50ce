package com.drarenor.app.data;

import java.io.Serializable;

/**
 * Options of the UPDATE statements built from a data set.
 */
public class DWDataSetUpdateOption implements Serializable {

	/**
	 * Keep at 1L until the serialized form becomes incompatible.
	 */
	private static final long serialVersionUID = 1L;
}
