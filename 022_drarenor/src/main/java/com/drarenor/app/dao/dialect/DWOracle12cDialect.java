/*
 * Supplies Oracle 12c pagination with OFFSET/FETCH and passes custom-field column expressions
 * through to CustomizeFieldUtil.
 */
package com.drarenor.app.dao.dialect;

import com.drarenor.app.sql.CustomizeFieldUtil;

import java.util.List;

/**
 * Oracle 12C 方言的SQL Dialect 实现。
 * 子类处理对应方法的差异化实现,或继承后重定义相应的操作(覆写)。
 */
public class DWOracle12cDialect extends DWCommonSQLDialect{

    /**
     * Oracle 12C 分页的SQL 实现
     */
    @Override
    protected void attachPageSQLInfo(StringBuilder sbSql, List<Object> sqlParameters, int size, int page) {
        // Unlike the MySQL version, the offset and size are written into the SQL as literals and
        // sqlParameters is left untouched. Size 20 and page 3 give OFFSET 40 ROWS FETCH NEXT 20
        // ROWS ONLY.
        int offset = size * (page - 1);

        String pageSql = String.format(" OFFSET %d ROWS FETCH NEXT %d ROWS ONLY", offset, size);
        sbSql.append(pageSql);
    }

    @Override
    protected String custFieldSqlForEqual(String key) {
        String columnName = CustomizeFieldUtil.convertToSelectConditionColumn(key);
        return columnName;
    }

    @Override
    protected String custFieldSqlForIn(String key, Object value) {
        String columnName = CustomizeFieldUtil.convertToSelectInConditionColumn(key, value);
        return columnName;
    }


}
