/*
 * Holds one lazily created ThreadPoolExecutor behind a double-checked-locking singleton, reached
 * through getInstance().getPoolExecutor(). INSTANCE is volatile so other threads see a fully built
 * object. The static pool settings are set when the class loads, which happens before the
 * constructor can run.
 */
package com.drarenor.app.cloud.resources.service.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * ThreadPool工具类
 */
public class ThreadPoolUtils {

    private volatile static ThreadPoolUtils INSTANCE;

    private ThreadPoolExecutor executor;

    public static ThreadPoolUtils getInstance() {
        if(INSTANCE == null){
            synchronized (ThreadPoolUtils.class){
                if(INSTANCE == null){
                    INSTANCE = new ThreadPoolUtils();
                }
            }
        }
        return INSTANCE;
    }

    private ThreadPoolUtils(){
        // For example, with 4 CPUs the pool runs 4 core threads and adds threads up to 12 only
        // after the 100-slot queue is full. Past that, the default AbortPolicy throws
        // RejectedExecutionException.
        executor = new ThreadPoolExecutor(
                corePoolSize,
                maximumPoolSize,
                keepAliveTime,
                unit,
                workQueue
        );
    }

    //核心线程池数量，代表能够同时执行的任务数量
    private static final int corePoolSize = Runtime.getRuntime().availableProcessors();

    //最大线程池，当队列中存放的任务达到队列容量的时候，当前可以同时运行的线程数量变为最大线程数
    private static final int maximumPoolSize = corePoolSize * 3;

    //当线程池中超过corePoolSize数量的线程的空闲时间达到keepAliveTime值的时候，线程会被销毁直到只剩下corePoolSize个线程为止
    private static final long keepAliveTime = 60;

    //时间单位
    private static final TimeUnit unit = TimeUnit.SECONDS;

    //存放任务的阻塞队列
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(100);

    public ThreadPoolExecutor getPoolExecutor() {
        return executor;
    }

}
