/*
 * Combines SQL filters into one filter: each of its four hooks passes its argument and options to
 * every wrapped filter in list order. Later filters therefore see the changes made by earlier
 * ones.
 */
package com.drarenor.app.dao.filter;

import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.DWSqlInfo;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.IDWSQLOptions;

import java.util.Collections;
import java.util.List;

/**
 * Class Name: DWSQLFilterChain
 *
 */
public class DWSQLFilterChain implements IDWSQLFilter {

	private List<IDWSQLFilter> filters;
	
	public DWSQLFilterChain(List<IDWSQLFilter> filters) {
		// A null list becomes an empty one, so each hook then does nothing instead of failing.
		if(filters == null) {
			filters = Collections.emptyList();
		}
		this.filters = filters;
	}
	
	@Override
	public void doFilter(DWSqlInfo sqlInfo, IDWSQLOptions options) {
		for (IDWSQLFilter filter : this.filters) {
			filter.doFilter(sqlInfo, options);
		}
	}

	@Override
	public void doFilter(DWQueryInfo queryInfo, IDWSQLOptions options) {
		for (IDWSQLFilter filter : this.filters) {
			filter.doFilter(queryInfo, options);
		}
	}

	@Override
	public void doFilter(DWDataRow dataRow, IDWSQLOptions options) {
		for (IDWSQLFilter filter : this.filters) {
			filter.doFilter(dataRow, options);
		}
	}
	
	/**
	 * Other objects, such as join nodes that the tenant filter rewrites, go through the same
	 * ordered walk.
	 */
	@Override
	public void doFilterOthers(Object otherObject, IDWSQLOptions options) {
		for (IDWSQLFilter filter : this.filters) {
			filter.doFilterOthers(otherObject, options);
		}
	}

}
