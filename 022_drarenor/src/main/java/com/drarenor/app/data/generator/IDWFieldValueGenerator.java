package com.drarenor.app.data.generator;

import com.drarenor.app.data.DWDataRow;

/**
 * Produces the value of one field of a row about to be written.
 */
public interface IDWFieldValueGenerator {

	/**
	 * Gets the whole row so the value can depend on its other fields.
	 */
	Object generate(DWDataRow row);
}
