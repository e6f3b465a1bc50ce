/*
 * Sends one message to many gateway topics through the SaaS queue producer in the same way as
 * Broadcast, taking the producer from the shared Spring context on each call. invoke replaces a
 * zero or negative timeout with 30 seconds and builds per-gateway complete and timeout maps with
 * callbacksByGateway. It then requests a custom broadcast and returns the producer's text result.
 */
package com.drarenor.app.persistconn.client;

import com.drarenor.app.queue.DWQueueApplicationContextProvider;
import com.drarenor.app.queue.DWQueueProducer;
import com.drarenor.app.queue.DWQueueSaasProducer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.context.ApplicationContext;

public class SendConfig extends DWPersistconnClient{
    private List<String> _topics;
    /**
     * Keyed by gateway id, the second dot segment of each topic; a gateway listed here keeps its
     * own callback instead of the general one.
     */
    private Map<String, DWQueueProducer.CompleteCallback> _customBroadcastCompleteCallbacks;
    private Map<String, DWQueueProducer.TimeoutCallback> _customBroadcastTimeoutCallbacks;

    public SendConfig(List<String> topics, String message, Integer timeout,
    TimeUnit timeoutUnit, DWQueueProducer.CompleteCallback completeCallback, DWQueueProducer.TimeoutCallback timeoutCallback,
    Map<String, DWQueueProducer.CompleteCallback> customBroadcastCompleteCallbacks, Map<String, DWQueueProducer.TimeoutCallback> customBroadcastTimeoutCallbacks){
        this._topics = topics;
        this._message = message;
        this._timeout = timeout;
        this._timeoutUnit = timeoutUnit;
        this._completeCallback = completeCallback;
        this._timeoutCallback = timeoutCallback;
        this._customBroadcastCompleteCallbacks = customBroadcastCompleteCallbacks;
        this._customBroadcastTimeoutCallbacks = customBroadcastTimeoutCallbacks;
    }

    public String invoke() throws Exception{
        ApplicationContext context = DWQueueApplicationContextProvider.getApplicationContext();
        DWQueueSaasProducer saasProducer = context.getBean(DWQueueSaasProducer.class);
        // A timeout such as 0 seconds becomes 30 seconds; the new value stays in the field, so
        // later calls on this object reuse it.
        if(_timeout <= 0){
            _timeout = 30;
            _timeoutUnit = TimeUnit.SECONDS;
        }
        // The general complete and timeout callbacks serve each gateway that has none of its own
        // in the per-gateway maps.
        String result = saasProducer.onCustomBroadcast(_topics, _message, _timeout, _timeoutUnit, callbacksByGateway(_topics, _customBroadcastCompleteCallbacks, _completeCallback), callbacksByGateway(_topics, _customBroadcastTimeoutCallbacks, _timeoutCallback));
        return result;
    }
}
