/*
 * Adapts a Commons DbUtils ResultSetHandler by wrapping each incoming result set in a DWResultSet
 * built from the stored index and column-name sets, then letting the delegate read the wrapper and
 * returning its result unchanged.
 */
package com.drarenor.app.dao.dbutils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import org.apache.commons.dbutils.ResultSetHandler;

/**
 * Wraps the result set in a {@link DWResultSet} before passing it on to the delegate handler.
 */
public class DWResultSetHandler<T> implements ResultSetHandler<T> {

    /**
     * The delegate does all row mapping and only ever sees the wrapper, never the raw result set.
     */
    private ResultSetHandler<T> resultSetHandler;
    private Set<Integer> targetIndexs;
    private Set<String> decryptColumnNameSet;

    public DWResultSetHandler(ResultSetHandler<T> resultSetHandler, Set<Integer> targetIndexs,
                              Set<String> decryptColumnNameSet) {
        super();
        this.resultSetHandler = resultSetHandler;
        this.targetIndexs = targetIndexs;
        this.decryptColumnNameSet = decryptColumnNameSet;
    }

    /**
     * Implementation of
     * {@link org.apache.commons.dbutils.ResultSetHandler#handle(java.sql.ResultSet)}.
     */
    @Override
    public T handle(ResultSet rs) throws SQLException {
        // A new wrapper is built on every call, so one handler instance can serve many queries
        // without carrying per-result-set state.
        DWResultSet resultSet = new DWResultSet(rs, this.targetIndexs, this.decryptColumnNameSet);
        T result = this.resultSetHandler.handle(resultSet);
        return result;
    }

}
