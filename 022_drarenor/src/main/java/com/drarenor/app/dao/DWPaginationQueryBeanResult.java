package com.drarenor.app.dao;

import java.util.List;

/**
 * A page of beans with the total row count of the query.
 */
public class DWPaginationQueryBeanResult<T> extends DWPaginationQueryBaseResult<List<T>> {

	private static final long serialVersionUID = 1L;

	/**
	 * Only fixes T to List<T>; the page arithmetic stays in the base class.
	 */
	public DWPaginationQueryBeanResult(int pageSize, long rowCount) {
		super(pageSize, rowCount);
	}
}
