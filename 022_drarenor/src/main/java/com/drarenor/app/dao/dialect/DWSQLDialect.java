/*
 * Declares what a database dialect must provide. Each parse or parseCount overload takes one kind
 * of query description: raw SQL with parameters, DWQueryInfo, DWPagableQueryInfo,
 * DWQueryCondition, DWQueryField, DWQueryExists, a DWDataSet or a DWDataRow. Each returns a
 * DWSqlInfo, DWDataSetSqlInfo or DWDataRowSqlInfo. Many shapes come both with and without a
 * trailing DWDataSetOperationOption, and a later group repeats them with that option as the first
 * argument.
 */
package com.drarenor.app.dao.dialect;

import com.drarenor.app.dao.DWDataRowSqlInfo;
import com.drarenor.app.dao.DWDataSetSqlInfo;
import com.drarenor.app.dao.DWPagableQueryInfo;
import com.drarenor.app.dao.DWQueryCondition;
import com.drarenor.app.dao.DWQueryExists;
import com.drarenor.app.dao.DWQueryField;
import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.DWSqlInfo;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.IDWSQLOptions;

/**
 * 定义 uniPaaS 框架中对应不同方言的SQL Dialect类需要实现的方法。<BR>
 * 1.uniPaaS 框架中规将所有Q查询指令经由本类统一转为标准的SQL 语句。<BR>
 * 2.因此不同DB(Oracle\MySQL\SQL Server)之间存在的语法与功能的差异均需要透过本类进行处理。
 * @see com.drarenor.app.dao.dialect.DWCommonSQLDialect
 * @see com.drarenor.app.dao.dialect.DWMySQLDialect
 * @see com.drarenor.app.dao.dialect.DWOracle12cDialect
 */
public interface DWSQLDialect {
    /**
     * Under Java varargs rules, a caller passing a single Object[] has its elements used as the
     * parameter list.
     */
    DWSqlInfo parse(String sql, Object... parameters);

    DWSqlInfo parse(DWQueryInfo queryInfo);

    /**
     * @deprecated 不建议再使用.
     */
    @Deprecated
    DWSqlInfo parse(DWQueryInfo queryInfo, String sql);

    DWSqlInfo parseCount(DWPagableQueryInfo pagableQueryInfo);

    DWSqlInfo parseCount(DWPagableQueryInfo pagableQueryInfo, DWDataSetOperationOption dwDataSetOperationOption);

    /**
     * @deprecated 不建议再使用.
     */
    @Deprecated
    DWSqlInfo parseCount(DWPagableQueryInfo pagableQueryInfo, String sql);

    /**
     * @deprecated 不建议再使用.
     */
    @Deprecated
    DWSqlInfo parseCount(DWPagableQueryInfo pagableQueryInfo, String sql, DWDataSetOperationOption dwDataSetOperationOption);

    /**
     * The DWQueryCondition, DWQueryField and DWQueryExists overloads each come as a one-argument
     * form and a form with the option added at the end.
     */
    DWSqlInfo parse(DWQueryCondition queryCondition);

    DWSqlInfo parse(DWQueryCondition queryCondition,
                    DWDataSetOperationOption dwDataSetOperationOption);

    /**
     * parseDeleteSql is the only method that takes a schemaExpression string beside the condition;
     * it has no option-last form, only the option-first one declared further down.
     */
    DWSqlInfo parseDeleteSql(String schemaExpression,
                             DWQueryCondition queryCondition);

    DWSqlInfo parse(DWQueryField dwQueryField);

    DWSqlInfo parse(DWQueryField dwQueryField, DWDataSetOperationOption dwDataSetOperationOption);

    DWSqlInfo parse(DWQueryExists dwQueryExists);

    DWSqlInfo parse(DWQueryExists dwQueryExists,
                    DWDataSetOperationOption dwDataSetOperationOption);

    /**
     * Only the DWDataSet and DWDataRow overloads return the more specific DWDataSetSqlInfo and
     * DWDataRowSqlInfo types, and neither has a form without an option.
     */
    DWDataSetSqlInfo parse(DWDataSet dataSet,
                    DWDataSetOperationOption dwDataSetOperationOption);

    DWDataRowSqlInfo parse(DWDataRow dataRow,
                            DWDataSetOperationOption dwDataSetOperationOption);

    DWSqlInfo parse(DWQueryInfo queryInfo, String sql,
                    DWDataSetOperationOption dwDataSetOperationOption);

    /**
     * This paged form takes no explicit SQL. The SQL-taking form without an option is deprecated,
     * so callers who supply SQL use the three-argument overload that follows.
     */
    DWSqlInfo parse(DWPagableQueryInfo pagableQueryInfo);

    /**
     * @deprecated 不建议再使用.
     */
    @Deprecated
    DWSqlInfo parse(DWPagableQueryInfo pagableQueryInfo, String sql);

    DWSqlInfo parse(DWPagableQueryInfo pagableQueryInfo, String sql,
                    DWDataSetOperationOption dwDataSetOperationOption);

    DWSqlInfo parse(IDWSQLOptions dwSQLOptions, String sql, Object... parameters);

    /**
     * From here on, every method takes DWDataSetOperationOption first. Apart from parseDeleteSql,
     * each mirrors an option-last overload above with the same other arguments, and for parseCount
     * with SQL that mirror is deprecated.
     */
    DWSqlInfo parseCount(DWDataSetOperationOption dwDataSetOperationOption, DWPagableQueryInfo pagableQueryInfo, String sql);

    DWSqlInfo parse(DWDataSetOperationOption dwDataSetOperationOption, DWPagableQueryInfo pagableQueryInfo, String sql);

    DWSqlInfo parse(DWDataSetOperationOption dwDataSetOperationOption,
                    DWQueryInfo queryInfo, String sql);

    DWSqlInfo parse(DWDataSetOperationOption dwDataSetOperationOption,
                    DWQueryCondition queryCondition);

    DWSqlInfo parseDeleteSql(DWDataSetOperationOption dwDataSetOperationOption,
                             String schemaExpression,
                             DWQueryCondition queryCondition);

    DWSqlInfo parse(DWDataSetOperationOption dwDataSetOperationOption,
                    DWQueryField dwQueryField);

    DWSqlInfo parse(DWDataSetOperationOption dwDataSetOperationOption,
                    DWQueryExists dwQueryExists);

    DWDataSetSqlInfo parse(DWDataSetOperationOption dwDataSetOperationOption,
                           DWDataSet dataSet);

    DWDataRowSqlInfo parse(DWDataSetOperationOption dwDataSetOperationOption,
                           DWDataRow dataRow);
}
