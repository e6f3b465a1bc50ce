package com.drarenor.app.dao.filter;

import com.drarenor.app.data.IDWSQLOptions;

/**
 * Interface Name: IDWResultSetFilter
 *
 */
public interface IDWResultSetFilter {
	<T> void doFilter(T result, IDWSQLOptions options);

}
