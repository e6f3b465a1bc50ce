/*
 * Common base for the persistent-connection client commands: each subclass stores its request in
 * the shared protected fields and runs it in invoke, which returns a text result.
 * getDWQueueProducer picks the SaaS or tenant queue producer by the context's role.
 * callbacksByGateway merges general and per-gateway callbacks for broadcasts. The two inner
 * callback classes let a synchronous caller block on a queue while results still reach a
 * caller-supplied callback.
 */
package com.drarenor.app.persistconn.client;

import com.drarenor.app.queue.DWQueueApplicationContextProvider;
import com.drarenor.app.queue.DWQueueProducer;
import com.drarenor.app.queue.DWQueueSaasProducer;
import com.drarenor.app.queue.DWQueueTenantProducer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.springframework.context.ApplicationContext;

public abstract class DWPersistconnClient {
    protected String _topic;
    protected String _message;
    protected Integer _timeout;
    protected TimeUnit _timeoutUnit;
    protected DWQueueProducer.CompleteCallback _completeCallback;
	protected DWQueueProducer.TimeoutCallback _timeoutCallback;


    
    public abstract String invoke() throws Exception;

    protected DWQueueProducer getDWQueueProducer() {
        ApplicationContext context = DWQueueApplicationContextProvider.getApplicationContext();
		DWQueueProducer producer = null;

		// Only the roles "Saas" and "Tenant" yield a producer; any other role leaves it null, and
		// a null role throws NullPointerException from the string switch.
		switch (DWQueueApplicationContextProvider.getRole()) {
			case "Saas":
                producer = context.getBean(DWQueueSaasProducer.class);
				break;
			case "Tenant":
                producer = context.getBean(DWQueueTenantProducer.class);
			break;
		}
		
		return producer;
    }

    /**
     * The per-gateway callbacks of a broadcast, where each topic's gateway with no callback of its
     * own gets the general one. The gateway id is the topic's second segment, as the producer reads it.
     */
    protected static <C> Map<String, C> callbacksByGateway(List<String> topics, Map<String, C> customCallbacks, C callback) {
        // Copying leaves the caller's map untouched, and putIfAbsent below means a gateway already
        // present in it keeps its own callback.
        Map<String, C> callbacks = customCallbacks == null ? new HashMap<>() : new HashMap<>(customCallbacks);
        for (String topic : topics) {
            // For topics t1.gw7.a and t1.gw7.b and an empty custom map, gw7 is added once with the
            // general callback. A topic with no dot has no second segment and throws
            // ArrayIndexOutOfBoundsException.
            callbacks.putIfAbsent(topic.split("\\.")[1], callback);
        }
        return callbacks;
    }

    protected class RpcCompleteCallback implements DWQueueProducer.CompleteCallback {

		private BlockingQueue<String> response;
		private DWQueueProducer.CompleteCallback customCompleteCallback;
		
		public RpcCompleteCallback(BlockingQueue<String> response) {
			this.response = response;
			this.customCompleteCallback = null;
		}
		
		public RpcCompleteCallback(BlockingQueue<String> response, DWQueueProducer.CompleteCallback customCompleteCallback) {
			this.response = response;
			this.customCompleteCallback = customCompleteCallback;
		}

		@Override
		public void onCallback(String result) {
			// offer never blocks the callback thread; when the queue is already full the result is
			// left out of it, but the custom callback below still receives it.
			this.response.offer(result);

			if (this.customCompleteCallback != null) {
				this.customCompleteCallback.onCallback(result);
			}
		}

	}

	protected class RpcTimeoutCallback implements DWQueueProducer.TimeoutCallback {

		private BlockingQueue<String> response;
		private DWQueueProducer.TimeoutCallback customTimeoutCallback;

		public RpcTimeoutCallback(BlockingQueue<String> response) {
			this.response = response;
			this.customTimeoutCallback = null;
		}
		
		public RpcTimeoutCallback(BlockingQueue<String> response, DWQueueProducer.TimeoutCallback customTimeoutCallback) {
			this.response = response;
			this.customTimeoutCallback = customTimeoutCallback;
		}
		
		@Override
		public void onCallback(String result) {
			// Timeouts feed the same queue as completions, so a caller waiting on it wakes on
			// whichever result arrives first.
			this.response.offer(result);

			if (this.customTimeoutCallback != null) {
				this.customTimeoutCallback.onCallback(result);
			}
		}

	}
}
