/*
 * Adds paging as an OFFSET/FETCH NEXT clause whose numbers are formatted straight into the SQL
 * text, with no bind parameters added.
 */
package com.drarenor.app.dao.dialect;

import java.util.List;

public class DWOracle12cDialect extends DWCommonSQLDialect {

    @Override
    protected void attachPageSQLInfo(
            StringBuilder sqlBuilder,
            List<Object> parameters,
            int pageSize,
            int pageNumber) {

        // For pageSize 10 and pageNumber 2 this appends " OFFSET 10 ROWS FETCH NEXT 10 ROWS ONLY".
        int offset = pageSize * (pageNumber - 1);

        String offsetSql = String.format(" OFFSET %d ROWS FETCH NEXT %d ROWS ONLY", offset, pageSize);

        sqlBuilder.append(offsetSql);
    }

}
