/*
 * Logs each completion result to standard output and puts it on a shared response queue, then
 * passes it to an optional custom callback. A caller blocked on that queue therefore sees every
 * completion, whether or not custom handling is also attached.
 */
package com.drarenor.app.queue;

import java.util.concurrent.BlockingQueue;

public class BroadcastStandardCompleteCallback implements DWQueueProducer.CompleteCallback {

    private BlockingQueue<String> response;
    private DWQueueProducer.CompleteCallback customCompleteCallback;

    public BroadcastStandardCompleteCallback(BlockingQueue<String> response, DWQueueProducer.CompleteCallback customCompleteCallback) {
        this.response = response;
        this.customCompleteCallback = customCompleteCallback;
    }

    @Override
    public void onCallback(String result) {
        System.out.println("#CompleteCallback " + result);
        // The result is queued before the custom callback runs, so an exception thrown by the
        // custom callback cannot keep the result off the queue.
        response.offer(result);

        if (customCompleteCallback != null) {
            customCompleteCallback.onCallback(result);
        }
    }
}
