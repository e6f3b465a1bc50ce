/*
 * Creates the writer threads of the operation log, numbered from 1 across every thread this
 * factory makes.
 */
package com.drarenor.app.log.operation.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 操作日誌寫入執行緒: 名稱為 前綴+序號 (例如 DWLogOperationWriter-1), 可設為 daemon
 */
public class DWLogOperationThreadFactory implements ThreadFactory {

  private final AtomicInteger threadNumber = new AtomicInteger(1);

  private final String prefix;

  private final boolean daemon;

  public DWLogOperationThreadFactory(String prefix, boolean daemon) {
    this.prefix = prefix;
    this.daemon = daemon;
  }

  @Override
  public Thread newThread(Runnable runnable) {
    // getAndIncrement keeps numbers unique under concurrent calls, and the prefix is joined
    // straight to the number, so a prefix that ends in a dash gives names such as -1 and -2.
    Thread thread = new Thread(runnable, prefix + threadNumber.getAndIncrement());
    // Daemon threads do not keep the JVM from exiting.
    thread.setDaemon(daemon);
    return thread;
  }
}
