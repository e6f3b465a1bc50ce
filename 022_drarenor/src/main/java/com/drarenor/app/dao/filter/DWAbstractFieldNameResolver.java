package com.drarenor.app.dao.filter;

import com.drarenor.app.data.DWDataRow;

/**
 * Gives the real column that a configured field name stands for in a given row.
 */
public abstract class DWAbstractFieldNameResolver {

	/**
	 * @return the column name, empty when the row's table has no such column
	 */
	public abstract String getRealName(DWDataRow dataRow);
}
