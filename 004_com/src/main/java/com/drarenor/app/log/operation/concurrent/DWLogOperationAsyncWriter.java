/*
 * Spring-managed writer that turns each doWrite call into a background job on its own thread pool.
 * afterPropertiesSet builds the pool from the injected thread properties, so setThreadProperties
 * must run first. doWrite asks the subclass for a Runnable and submits it. destroy shuts the pool
 * down once, waiting up to three seconds for queued jobs.
 */
package com.drarenor.app.log.operation.concurrent;

import com.obnenia.component.log.operation.api.LogOperationWriter;
import com.drarenor.app.log.operation.config.DWLogOperationThreadProperties;
import com.drarenor.app.log.operation.context.DWLogOperationContext;
import com.drarenor.app.log.operation.vo.DWLogOperationCollection;

import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public abstract class DWLogOperationAsyncWriter implements LogOperationWriter, InitializingBean, DisposableBean {

  private final Log log = LogFactory.getLog(DWLogOperationAsyncWriter.class);
  boolean isDebug = log.isDebugEnabled();

  /**
   * 程序关闭最长等待时间(毫秒)
   */
  private static final int DESTROY_TIMEOUT = 3000;


  /**
   * 实际执行日志持久化业务的线程
   */
  private ExecutorService executor;

  /**
   * Guards destroy so that the shutdown runs once, even when it is called repeatedly or from
   * several threads.
   */
  private final AtomicBoolean isClose = new AtomicBoolean(false);

  private DWLogOperationThreadProperties threadProperties;


  @Override
  public void afterPropertiesSet(){
    DWLogOperationThreadFactory threadFactory = new DWLogOperationThreadFactory("DWLogOperationWriter-", true);
    // The queue is bounded by workQueueSize and no rejection handler is given. The default abort
    // policy therefore makes execute throw once the maximum threads are busy and the queue is
    // full; doWrite catches that, and the batch is not written. Keep-alive is in milliseconds.
    executor = new ThreadPoolExecutor(
            threadProperties.getCorePoolSize(),
            threadProperties.getMaximumPoolSize(),
            threadProperties.getKeepAliveTime(),
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(threadProperties.getWorkQueueSize()),
            threadFactory);

  }

  /**
   * 创建写日志的任务
   */
  protected abstract Runnable createWritingLogJob(DWLogOperationCollection logOperationVoCollection, DWLogOperationContext logOperationContext);

  /**
   * 实际写日志的入口
   *
   * @param logOperationContext
   */
  @Override
  public void doWrite(Object logOperationVoCollection, DWLogOperationContext logOperationContext) {

    // Only the collection is checked up front. A null context fails at clone() and a
    // non-collection argument fails at the cast; both are caught below, so nothing is submitted.
    Objects.requireNonNull(logOperationVoCollection, "logOperationVoCollection is required");
    try {
      logOperationContext.clone();

      Runnable job = createWritingLogJob((DWLogOperationCollection) logOperationVoCollection, logOperationContext);
      // The job runs later on a pool thread, so the caller returns without waiting for the
      // database write and never sees its errors.
      executor.execute(job);

      if (isDebug) {
        log.debug(String.format("[%s] job submitted ", getClass().getSimpleName()));
      }

    } catch (Exception e) {
      log.info(String.format("[%s] exception:", e.getCause()));
      e.printStackTrace();
    }
  }

  /**
   * destroy the DWLogOperationWriter
   */
  @Override
  public void destroy() throws Exception {
    StopWatch stopWatch = StopWatch.createStarted();
    if (isClose.compareAndSet(false, true)) {
      log.info("DWLogOperationWriter.destroy()");
      ExecutorService executor = this.executor;
      if (executor != null) {
        executor.shutdown();
        try {
          // Waits at most DESTROY_TIMEOUT ms, after which destroy returns even if jobs are still
          // running. On interruption it restores the caller's interrupt flag.
          executor.awaitTermination(DESTROY_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
      stopWatch.stop();
      Math.max(DESTROY_TIMEOUT - stopWatch.getTime(), 100L);
    }
  }

  public DWLogOperationThreadProperties getThreadProperties() {
    return threadProperties;
  }

  public void setThreadProperties(DWLogOperationThreadProperties threadProperties) {
    this.threadProperties = threadProperties;
  }
}
