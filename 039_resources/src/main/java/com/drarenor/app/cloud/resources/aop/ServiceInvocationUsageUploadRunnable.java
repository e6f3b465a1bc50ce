/*
 * Sends one list of event logs through LMCClient.saveEventLogBatch and logs the count and the
 * outcome. Any exception is logged with the thread name and swallowed, so a failed batch is not
 * retried and the executor thread keeps running. Afterwards the client and list references are
 * cleared, so a second run finds them null and only logs an error.
 */
package com.drarenor.app.cloud.resources.aop;

import com.drarenor.dap.middleware.lmc.LMCClient;
import com.drarenor.dap.middleware.lmc.request.SaveEventLog;

import java.util.List;

import org.apache.commons.logging.Log;

public class ServiceInvocationUsageUploadRunnable implements Runnable {

    private Log log;
    private LMCClient lmcClient;
    private List<SaveEventLog> data;

    public ServiceInvocationUsageUploadRunnable(Log log, LMCClient lmcClient, List<SaveEventLog> eventLogList){
        this.log = log;
        this.lmcClient = lmcClient;
        this.data = eventLogList;
    }

    @Override
    public void run() {

        try{
            this.log.info("Upload service invocation usage, count = " + this.data.size());
            this.lmcClient.saveEventLogBatch(this.data);
            this.log.info(">>> Upload finished.");
        }catch (Exception ex){
            String name = Thread.currentThread().getName();
            this.log.error(String.format("Thread(name=%s) Upload service invocation usage failed!", name), ex);
        }

        // 需手动设置空值，否则Thread对象始终被GcRoot引用，会导致类加载器及加载的类泄露。
        this.lmcClient = null;
        this.data = null;
    }
}
