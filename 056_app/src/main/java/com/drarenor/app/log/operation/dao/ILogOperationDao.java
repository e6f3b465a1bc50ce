/*
 * Declares writing a batch of operation log records, with or without an operation context supplied
 * by the caller.
 */
package com.drarenor.app.log.operation.dao;

import com.drarenor.app.log.operation.context.DWLogOperationContext;
import com.drarenor.app.log.operation.vo.DWLogOperationCollection;

/**
 * 操作记录日志Dao
 */
public interface ILogOperationDao {
    void writeLogOperation(DWLogOperationCollection dwLogOperationCollection);

    void writeLogOperation(DWLogOperationCollection dwLogOperationCollection, DWLogOperationContext logOperationContext);
}
