package com.drarenor.app.dao;

import com.drarenor.app.service.DWServiceResult;

/**
 * A page of a paged query returned as a service result; the data is the pagination result.
 */
public class DWServicePaginationResult extends DWServiceResult {

	private static final long serialVersionUID = 1L;

	public DWServicePaginationResult(DWPaginationQueryResult paginationResult) {
		// The first two arguments are fixed, so instances differ only in their page.
		super(true, null, paginationResult);
	}
}
