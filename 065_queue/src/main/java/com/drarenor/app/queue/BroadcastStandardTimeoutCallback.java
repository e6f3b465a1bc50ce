/*
 * Timeout counterpart of the completion callback. It logs the result, puts it on the shared
 * response queue, then forwards it to an optional custom timeout callback.
 */
package com.drarenor.app.queue;

import java.util.concurrent.BlockingQueue;

public class BroadcastStandardTimeoutCallback implements DWQueueProducer.TimeoutCallback {

    private BlockingQueue<String> response;
    private DWQueueProducer.TimeoutCallback customTimeoutCallback;

    public BroadcastStandardTimeoutCallback(BlockingQueue<String> response, DWQueueProducer.TimeoutCallback customTimeoutCallback) {
        this.response = response;
        this.customTimeoutCallback = customTimeoutCallback;
    }

    @Override
    public void onCallback(String result) {
        System.out.println("#TimeoutCallback " + result);
        // The result is queued before the custom callback runs, so a failing custom callback still
        // leaves the result on the queue.
        response.offer(result);

        if (customTimeoutCallback != null) {
            customTimeoutCallback.onCallback(result);
        }
    }
}
