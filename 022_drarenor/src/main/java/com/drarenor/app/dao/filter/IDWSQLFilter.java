package com.drarenor.app.dao.filter;

import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.DWSqlInfo;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.IDWSQLOptions;

/**
 * A step of the SQL filter chain ("dw-sqlFilterChain"): the dialect hands it every statement,
 * query info and data row before SQL is built or run, so it can rewrite them (tenant isolation,
 * management fields, injection check ...).
 */
public interface IDWSQLFilter {

	/**
	 * The methods return nothing, so a filter's rewrite must be made in place on the given
	 * sqlInfo, queryInfo or dataRow.
	 */
	void doFilter(DWSqlInfo sqlInfo, IDWSQLOptions options);

	void doFilter(DWQueryInfo queryInfo, IDWSQLOptions options);

	void doFilter(DWDataRow dataRow, IDWSQLOptions options);

	/**
	 * Other parts of a statement (e.g. a jsqlparser Join); ignored unless a filter handles them.
	 */
	default void doFilterOthers(Object otherObject, IDWSQLOptions options) {
	}
}
