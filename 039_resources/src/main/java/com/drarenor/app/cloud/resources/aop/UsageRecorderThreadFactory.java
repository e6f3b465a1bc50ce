/*
 * Creates daemon threads named with the given prefix plus a counter, e.g. prefix "usage" yields
 * "usage-0", "usage-1" and so on.
 */
package com.drarenor.app.cloud.resources.aop;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class UsageRecorderThreadFactory implements ThreadFactory {

    private final AtomicInteger threadNumber = new AtomicInteger(0);
    private final String nameFormat;

    public UsageRecorderThreadFactory(String namePrefix){
        this.nameFormat = namePrefix + "-%s";
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // getAndIncrement starts numbering at 0 and keeps names unique across concurrent calls.
        String threadName = String.format(this.nameFormat, this.threadNumber.getAndIncrement());
        Thread thread = new Thread(runnable, threadName);
        // Daemon threads do not keep the JVM alive when it exits.
        thread.setDaemon(true);
        return thread;
    }
}
