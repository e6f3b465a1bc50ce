/*
 * Sends a message to one topic through the SaaS queue producer and either waits for the answer or
 * returns at once. In SYNC flow the caller's callbacks are wrapped so that a complete or timeout
 * result also lands in a one-slot queue, and invoke blocks on that queue. In ASYNC flow the
 * caller's callbacks go to the producer unchanged and invoke returns null.
 */
package com.drarenor.app.persistconn.client;

import com.drarenor.app.persistconn.DWPersistconnClientBuilder;
import com.drarenor.app.queue.DWQueueApplicationContextProvider;
import com.drarenor.app.queue.DWQueueProducer;
import com.drarenor.app.queue.DWQueueSaasProducer;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.springframework.context.ApplicationContext;

public class InvokeTenantDapService extends DWPersistconnClient{
    private DWPersistconnClientBuilder.Flow _flow;

    public InvokeTenantDapService(String topic, String message, Integer timeout,
        TimeUnit timeoutUnit, DWQueueProducer.CompleteCallback completeCallback, DWQueueProducer.TimeoutCallback timeoutCallback, DWPersistconnClientBuilder.Flow flow){
        this._topic = topic;
        this._message = message;
        this._timeout = timeout;
        this._timeoutUnit = timeoutUnit;
        this._completeCallback = completeCallback;
        this._timeoutCallback = timeoutCallback;
        this._flow = flow;
    }

    public String invoke() throws Exception{
        ApplicationContext context = DWQueueApplicationContextProvider.getApplicationContext();
        DWQueueSaasProducer publicProducer = context.getBean(DWQueueSaasProducer.class);
        
        switch(_flow){
            case SYNC:
                // One slot is enough because invoke takes a single result; a later callback result
                // finds the slot full and is left out of the queue.
                BlockingQueue<String> response = new ArrayBlockingQueue<String>(1);
                RpcCompleteCallback rpcCompleteCallback = new RpcCompleteCallback(response, _completeCallback);
                RpcTimeoutCallback rpcTimeoutCallback = new RpcTimeoutCallback(response, _timeoutCallback);
                // The 30-second default applies only to SYNC flow; ASYNC passes the given timeout
                // on as it is.
                if(_timeout <= 0){
                    _timeout = 30;
                    _timeoutUnit = TimeUnit.SECONDS;
                }
                publicProducer.onSend(_topic, _message, rpcCompleteCallback, rpcTimeoutCallback, _timeout, _timeoutUnit);
                // blocks until either callback delivers a result
                return response.take();
            case ASYNC:            
                publicProducer.onSend(_topic, _message, _completeCallback, _timeoutCallback, _timeout, _timeoutUnit);
                break;
        }
        return null;
    }
}
