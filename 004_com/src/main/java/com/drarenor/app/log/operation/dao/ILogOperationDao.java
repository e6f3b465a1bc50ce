package com.drarenor.app.log.operation.dao;

import com.drarenor.app.log.operation.context.DWLogOperationContext;
import com.drarenor.app.log.operation.vo.DWLogOperationCollection;

/**
 * Persists collected operation log records.
 */
public interface ILogOperationDao {

    /**
     *  Writing one log record for table DWLogOperationCollection to database
     *  @param logOperationCollection
     */
    void writeLogOperation(DWLogOperationCollection logOperationCollection);

    /**
     *  @param operationCollection
     *  @param context
     * @deprecated Deprecated.
     */
    @Deprecated
    void writeLogOperation(DWLogOperationCollection operationCollection, DWLogOperationContext context);
}
