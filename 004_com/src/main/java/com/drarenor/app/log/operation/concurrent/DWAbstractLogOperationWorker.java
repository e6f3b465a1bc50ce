/*
 * Base Runnable that persists one batch of operation log records on a worker thread. run() tags
 * the thread's MDC with the trace id from the context and hands the collection to process().
 * process() calls the subclass's writeData once per record, in list order. The whole pass is timed
 * for debug output. Exceptions are logged and swallowed at both levels, so a record whose
 * writeData throws stops the rest of that batch but never escapes the thread.
 */
package com.drarenor.app.log.operation.concurrent;

import com.drarenor.app.log.operation.DWOperateLogConstants;
import com.drarenor.app.log.operation.context.DWLogOperationContext;
import com.drarenor.app.log.operation.vo.DWLogOperationCollection;
import com.drarenor.app.log.operation.vo.IDWLogOperationVo;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.slf4j.MDC;

public abstract class DWAbstractLogOperationWorker implements Runnable {
  private final Log LOGGER_ = LogFactory.getLog(getClass());
  /**
   * Read once, when the instance is created, so a later change of log level does not affect this
   * worker.
   */
  private boolean isDebug = LOGGER_.isDebugEnabled();
  /**
   * Both tenant settings are read from JVM system properties each time a worker is created.
   * Tenancy stays on unless tenantEnabled holds a value BooleanUtils.toBoolean does not accept as
   * true.
   */
  protected boolean tenantEnable = BooleanUtils.toBoolean(System.getProperty("tenantEnabled", "true"));
  protected String tenantColumnName = System.getProperty("tenantColumnname", "tenantsid");

  private String traceId;
  private final DWLogOperationCollection logOperationVoCollection;
  protected DWLogOperationContext logOperationContext;   // 传入日志上下文信息

  public DWAbstractLogOperationWorker(DWLogOperationCollection logOperationVoCollection, DWLogOperationContext logOperationContext) {
    this.logOperationVoCollection = logOperationVoCollection;
    this.logOperationContext = logOperationContext;
  }

  @Override
  public void run() {
    StopWatch stopWatch = StopWatch.createStarted();
    traceId = logOperationContext.getServiceInfoData().getTraceId();
    // Puts the trace id into the pool thread's MDC so that log lines written during this job carry
    // it; the next job run on the same thread overwrites the entry.
    MDC.put(DWOperateLogConstants.OPERATE_TRACE_ID, traceId);
    String currentThreadName = Thread.currentThread().getName();
    if (isDebug) {
      LOGGER_.debug(String.format("[DWLogOperationWorker] thread:%s, starting...(traceId:%s))",
              currentThreadName, traceId));
    }

    try {
      process(logOperationVoCollection);
    } catch (Exception e) {
      LOGGER_.info(String.format("[DWLogOperationWorker] thread:%s, exception:%s (traceId:%s)",
              currentThreadName, e.getCause(), traceId));
      e.printStackTrace();
    } finally {
      stopWatch.stop();
      if (isDebug) {
        LOGGER_.debug(String.format("[DWLogOperationWorker] thread:%s, takes %d ms (traceId:%s))",
                currentThreadName, stopWatch.getTime(), traceId));
      }
    }
  }
  protected abstract void writeData(IDWLogOperationVo opertVo) throws Exception;

  /**
   * Accepts either a whole collection or a single record. Any other type, including null, matches
   * neither branch and is ignored without a log line.
   */
  protected void process(Object data) {
    try
    {
      if(data instanceof DWLogOperationCollection)
      {
        DWLogOperationCollection logOperationVoCollection = (DWLogOperationCollection) data;
        for(IDWLogOperationVo voRow : logOperationVoCollection.getVoList())
        {
          writeData(voRow);
        }
      }
      else if(data instanceof IDWLogOperationVo)
      {
        writeData((IDWLogOperationVo)data);
      }
    }
    catch (Exception exp)
    {
      LOGGER_.info("[DWLogOperationWorker] writeData process:" + exp.fillInStackTrace());
    }
  }
}
