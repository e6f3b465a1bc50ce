/*
 * Runs each wrapped result-set filter in list order on the same result and options, so each filter
 * sees what the earlier ones changed.
 */
package com.drarenor.app.dao.filter;

import com.drarenor.app.data.IDWSQLOptions;

import java.util.List;

/**
 * Class Name: DWResultSetFilterChain
 *
 */
public class DWResultSetFilterChain implements IDWResultSetFilter {

	private List<IDWResultSetFilter> filters;
	
	/**
	 * The list is stored by reference, and its current contents are walked on every call.
	 */
	public DWResultSetFilterChain(List<IDWResultSetFilter> filters) {
		this.filters = filters;
	}
	
	@Override
	public <T> void doFilter(T result, IDWSQLOptions options) {
		for (IDWResultSetFilter fitler : this.filters) {
			fitler.doFilter(result, options);
		}
	}

}
