/*
 * Hands each batch of operation log records to the writer object supplied at construction or later
 * through the setter. The one-argument write fills in the context from
 * DWLogOperationContext.getContext(). Failures inside the writer are logged and printed, not
 * rethrown, so callers keep running when a write fails.
 */
package com.drarenor.app.log.operation.dao;

import com.drarenor.app.log.operation.concurrent.DWLogOperationWriter;
import com.drarenor.app.log.operation.context.DWLogOperationContext;
import com.drarenor.app.log.operation.vo.DWLogOperationCollection;

import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 ********************************************************************************
 * 系統內建log 寫入層 數DB 版本
 ********************************************************************************
 */
public class DWLogOperationDaoImp implements ILogOperationDao {

    private static final Log LOGGER_ = LogFactory.getLog(DWLogOperationDaoImp.class);

    /**
     * 多线程主类对象
     */
    private  DWLogOperationWriter dwLogOperationWriter;


    public DWLogOperationDaoImp(DWLogOperationWriter dwLogOperationWriter) {
        this.dwLogOperationWriter = dwLogOperationWriter;

    }
    /**
     * 设置写入用的多线程主类对象
     */
    public void setDwLogOperationWriter(DWLogOperationWriter dwLogOperationWriter) {
        // Replaces the writer used by later calls; whichever instance was set last receives the
        // writes.
        this.dwLogOperationWriter = dwLogOperationWriter;
    }

    @Override
    public void writeLogOperation(DWLogOperationCollection dwLogOperationCollection) {
        // The context is fetched at call time, so it reflects the caller's current context, not
        // one captured earlier.
        writeLogOperation(dwLogOperationCollection, DWLogOperationContext.getContext());
    }

    @Override
    public void writeLogOperation(DWLogOperationCollection logOperationCollection,
                                  DWLogOperationContext logOperationContext) {
        // A null collection throws NullPointerException with the message "DWLogOperationDaoImp:
        // logOperationCollection is null" before the writer is reached; a null context is not
        // checked here.
        Objects.requireNonNull(logOperationCollection,
                                String.format("DWLogOperationDaoImp: %s is null","logOperationCollection"));
        try {
            // Any Exception thrown here is swallowed by the catch below, including a
            // NullPointerException when no writer was set.
            dwLogOperationWriter.doWrite(logOperationCollection,logOperationContext);
        } catch (Exception e) {
            // Only the exception message goes to the log, at info level; the stack trace goes to
            // standard error.
            LOGGER_.info(String.format("DWLogOperationDaoImp: exception message:%s", e.getMessage()));
            e.printStackTrace();
        }
    }
}
