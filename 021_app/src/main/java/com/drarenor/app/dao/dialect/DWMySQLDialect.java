/*
 * Adds MySQL paging as a LIMIT clause with two bind parameters: the zero-based row offset, then
 * the page size.
 */
package com.drarenor.app.dao.dialect;

import java.util.List;

public class DWMySQLDialect extends DWCommonSQLDialect {

	@Override
	protected void attachPageSQLInfo(
		StringBuilder sqlBuilder,
        List<Object> parameters,
        int pageSize,
        int pageNumber) {

		sqlBuilder.append(" LIMIT ? , ?");

        // Page numbers start at 1. For pageSize 20 and pageNumber 3 the offset is 40, so the query
        // returns rows 41 to 60.
        int startIndex = pageSize * (pageNumber - 1);

        parameters.add(startIndex);
        parameters.add(pageSize);
    }
}
