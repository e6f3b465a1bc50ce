/*
 * Buffers SaveEventLog entries in a bounded queue and sends them to LMCClient in batches on an
 * executor. put enqueues an entry and starts a batch upload once batchSize entries are waiting.
 * upload() flushes one batch on demand, and destroy drains what is left, then shuts the executor
 * down. Each batch becomes a ServiceInvocationUsageUploadRunnable, which runs on the calling
 * thread if the executor rejects it. lmcClient is injected by field after construction, so uploads
 * need the bean fully wired.
 */
package com.drarenor.app.cloud.resources.aop;

import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.dap.middleware.lmc.LMCClient;
import com.drarenor.dap.middleware.lmc.request.SaveEventLog;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;

public class ServiceInvocationUsageRecorder implements DisposableBean {

    private static Log log = LogFactory.getLog(ServiceInvocationUsageRecorder.class);

    private ExecutorService executorService;
    private int batchSize;
    private int capacity;
    private ArrayBlockingQueue<SaveEventLog> saveEventLogs;

    @Autowired
    private LMCClient lmcClient;

    public ServiceInvocationUsageRecorder(ExecutorService executorService, int batchSize){
        this.executorService = executorService;
        this.batchSize = batchSize;
        // The queue holds five batches, e.g. batchSize 20 gives capacity 100, leaving room while
        // earlier batches are still being taken off.
        this.capacity = this.batchSize * 5;
        this.saveEventLogs = new ArrayBlockingQueue<>(this.capacity);
    }

    public void put(SaveEventLog eventLog) throws InterruptedException {
        // 本步骤将阻塞最多一秒，大于一秒会向Top向上传播;
        boolean success = this.saveEventLogs.offer(eventLog, 1, TimeUnit.SECONDS);

        // offer returns false only when the queue stayed full for the whole second, and that
        // surfaces to the caller as an unchecked exception.
        if(!success) {
            throw new DWRuntimeException(String.format("unexpected capacity exhausted! batchSize=%s, capacity=%s", this.batchSize, this.capacity));
        }

        // With batchSize 20, the put that brings the queue to 20 entries drains those 20 and
        // submits them.
        if(saveEventLogs.size() >= this.batchSize){
            this.upload(this.batchSize);
        }
    }

    /**
     * Sends at most one batch of batchSize entries, not the whole queue.
     */
    public void upload(){
        if(this.saveEventLogs.size() > 0){
            this.upload(this.batchSize);
        }else{
            this.log.info("ServiceInvocationUsageRecorder nothing to upload.");
        }
    }

    @SuppressWarnings({"Duplicates"})
    private void upload(int size){

        List<SaveEventLog> uploadList = new ArrayList<>();
        try{
            // remove throws NoSuchElementException once the queue is empty, which ends the loop
            // early while keeping the entries already taken.
            for(int i = 0; i<size; i++){
                uploadList.add(this.saveEventLogs.remove());
            }
        }catch (NoSuchElementException ex){
        }
        // Nothing is submitted when another caller drained the queue first.
        if(uploadList.size() > 0){
            ServiceInvocationUsageUploadRunnable task =
                    new ServiceInvocationUsageUploadRunnable(this.log, this.lmcClient, uploadList);
            try{
                this.executorService.submit(task);
            }catch (RejectedExecutionException ex){
                // Running the task here keeps the batch from being dropped when the executor is
                // shut down or saturated.
                this.log.warn("ServiceInvocationUsageRecorder executor busy, uploading on caller thread.");
                task.run();
            }
        }
    }

    @SuppressWarnings({"Duplicates"})
    @Override
    public void destroy() {

        this.log.info("ServiceInvocationUsageRecorder ready to destroy...");

        // Takes every queued entry as one batch so nothing is left behind before shutdown.
        this.upload(this.saveEventLogs.size());

        this.executorService.shutdown();
        try {
            // Waits up to three seconds for running uploads and returns without cancelling any
            // that take longer.
            this.executorService.awaitTermination(3000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            // 重设当前线程的中断标识位；
            Thread.currentThread().interrupt();
        }
    }
}
