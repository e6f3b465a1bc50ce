/*
 * Owns the thread pool that writes operation log batches asynchronously. Once Spring has injected
 * the thread properties and the dao, afterPropertiesSet builds the pool. doWrite wraps each batch
 * and a cloned context in a worker and submits it. destroy shuts the pool down once and waits a
 * bounded time for pending work.
 */
package com.drarenor.app.log.operation.concurrent;

import com.drarenor.app.dao.DWDao;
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

/**
 * 操作记录日志写入类
 * 创建 Worker 和线程池
 *
 */

public class DWLogOperationWriter  implements InitializingBean , DisposableBean {
    private final Log log = LogFactory.getLog(this.getClass());

    boolean isDebug = log.isDebugEnabled();

    /**
     * Milliseconds that destroy waits for running and queued workers before returning.
     */
    private static final int DESTROY_TIMEOUT = 3000;

    private ExecutorService executor;

    /**
     * Guards destroy so the shutdown sequence runs only once.
     */
    private final AtomicBoolean isClose = new AtomicBoolean(false);
    /**
     * 日志线程属性
     */
    private DWLogOperationThreadProperties threadProperties;
    /**
     * 落表Dao
     */
    private DWDao daoLogOperation;

    @Override
    public void afterPropertiesSet() {

        DWLogThreadFactory threadFactory = new DWLogThreadFactory("DWLogOperationWriter-", true);
        // threadProperties must already be set, otherwise this throws NullPointerException. The
        // queue is bounded and the default rejection policy applies, so execute throws once the
        // queue is full and all threads are busy. Example: with core 2, max 4 and queue 100, the
        // first 2 tasks start threads, the next 100 wait in the queue, the next 2 start extra
        // threads, and the 105th task is rejected while all of them are still pending.
        executor = new ThreadPoolExecutor(
                threadProperties.getCorePoolSize()   // 线程池中的核心线程数
                , threadProperties.getMaximumPoolSize()   // 线程池中的最大线程数
                , threadProperties.getKeepAliveTime() // 超出核心线程数的空闲线程存活时间
                , TimeUnit.MILLISECONDS // keepAliveTime时间单位
                , new ArrayBlockingQueue(threadProperties.getWorkQueueSize()) //缓存队列
                , threadFactory //创建线程工厂类

        );

    }
    /*
     *提交task处理
     */
    public void doWrite(Object logOperationVoCollection, DWLogOperationContext logOperationContext) {
        // A null batch throws NullPointerException to the caller before the dao check. Failures
        // after this point are only logged.
        Objects.requireNonNull(logOperationVoCollection,"logOperationVoCollection is required");
        if (daoLogOperation == null) {
            log.info(String.format("[%s] dao is null",this.getClass().getSimpleName()));
            return ;
        }
        try{
            // The worker receives a clone, not the caller's instance. A null context throws
            // NullPointerException here, which is caught and logged below.
            DWLogOperationContext workerLogOperationContext = logOperationContext.clone();

            // A batch that is not a DWLogOperationCollection fails this cast, and the batch is
            // dropped with a log line.
            DWLogOperationWorker job = new DWLogOperationWorker((DWLogOperationCollection) logOperationVoCollection,workerLogOperationContext);
            job.setDbDao(daoLogOperation);
            // Rejection when the pool is saturated, or a null executor before afterPropertiesSet,
            // ends in the catch below and the batch is lost.
            executor.execute(job);
            if(isDebug){
                log.debug(String.format("[%s] job submitted ",this.getClass().getSimpleName()));
            }
        }catch (Exception e){
            log.info(String.format("[%s] exception:%s",this.getClass().getSimpleName(),e.getCause()));
            e.printStackTrace();
        }
    }


    ///销毁
    @Override
    public void destroy() throws Exception {
        StopWatch stopWatch = StopWatch.createStarted();

        /// 确保只关闭一次
        if (isClose.compareAndSet(false, true)) {
            log.info("DWLogOperationWriter.destroy()");
            // 关闭线程池
            if (this.executor != null) {
                this.executor.shutdown();
                try {
                    // Returns after at most DESTROY_TIMEOUT ms whether or not all workers
                    // finished. An interrupt re-sets the thread's flag instead of propagating.
                    executor.awaitTermination(DWLogOperationWriter.DESTROY_TIMEOUT, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            stopWatch.stop();
            long leftTimeoutMS = Math.max(DWLogOperationWriter.DESTROY_TIMEOUT - stopWatch.getTime(), 100);
        }
    }

    public DWDao getDaoLogOperation() {
        return daoLogOperation;
    }

    public void setDaoLogOperation(DWDao daoLogOperation) {
        this.daoLogOperation = daoLogOperation;
    }

    public DWLogOperationThreadProperties getThreadProperties() {
        return threadProperties;
    }

    public void setThreadProperties(DWLogOperationThreadProperties threadProperties) {
        this.threadProperties = threadProperties;
    }
}
