/*
 * Broadcasts one message to several topics, blocks until every topic has produced one reply or
 * timeout entry, and returns all entries as one JSON array; it can also list registered clients.
 * Each topic is sent through the inherited onSend, with broadcast callbacks that share one
 * response queue sized to the topic count.
 */
package com.drarenor.app.queue.rabbitmq;

import com.drarenor.app.queue.BroadcastStandardCompleteCallback;
import com.drarenor.app.queue.BroadcastStandardTimeoutCallback;
import com.drarenor.app.queue.DWQueueApplicationContextProvider;
import com.drarenor.app.queue.DWQueueProducer;
import com.drarenor.app.queue.DWQueueSaasProducer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

public class DWRabbitmqSaasProducer extends DWRabbitmqProducer implements DWQueueSaasProducer {
	
	@Override
	public String onStandardBroadcast(List<String> topics, String message, Integer timeout, TimeUnit timeoutUnit) throws Exception {
		// A standard broadcast is a custom broadcast with empty callback maps, so no per-gateway
		// callbacks are wrapped.
		String responseAsStr = this.onCustomBroadcast(topics, message, timeout, timeoutUnit, new HashMap<>(), new HashMap<>());
		return responseAsStr;
	}

	@Override
	public String onCustomBroadcast(List<String> topics, String message, Integer timeout, TimeUnit timeoutUnit, Map<String, DWQueueProducer.CompleteCallback> customCompleteCallbacks, Map<String, DWQueueProducer.TimeoutCallback> customTimeoutCallbacks) throws Exception {
		if(customCompleteCallbacks == null) {
			customCompleteCallbacks = new HashMap<>();
		}
		
		if(customTimeoutCallbacks == null) {
			customTimeoutCallbacks = new HashMap<>();
		}
		
		// One slot per topic; an empty topic list gives capacity 0, which makes the
		// ArrayBlockingQueue constructor throw IllegalArgumentException.
		BlockingQueue<String> response  = new ArrayBlockingQueue<>(topics.size());
		for (String topic : topics) {
			// The gateway id is the second dot-separated segment, e.g. "t.g1.x" gives "g1"; a
			// topic with no dot throws ArrayIndexOutOfBoundsException.
			String gatewayId = topic.split("\\.")[1];
			DWQueueProducer.CompleteCallback customCompleteCallback = customCompleteCallbacks.getOrDefault(gatewayId, null);
			DWQueueProducer.TimeoutCallback customTimeoutCallback = customTimeoutCallbacks.getOrDefault(gatewayId, null);
			
			BroadcastStandardCompleteCallback completeCallback = new BroadcastStandardCompleteCallback(response, customCompleteCallback);
			BroadcastStandardTimeoutCallback timeoutCallback = new BroadcastStandardTimeoutCallback(response, customTimeoutCallback);
			// A timeout callback is always passed, so timeout and timeoutUnit must be non-null for
			// the wait inside onSend.
			super.onSend(topic, message, completeCallback, timeoutCallback, timeout, timeoutUnit);
		}
		
		/*Wait until every topic has answered or timed out*/
		while(response.remainingCapacity() !=0 ) {
		}
		
		// By this point the queue holds one string per topic, and each one is parsed as a JSON
		// object.
		JSONArray ja = new JSONArray();
		Iterator<String> iterator = response.iterator();
		while(iterator.hasNext()) {
			JSONObject jo = new JSONObject(iterator.next());
			ja.put(jo);
		}
		
		String responseAsStr = ja.toString();
		return responseAsStr;
	}
	
	public String queryRegister(String tenantId, String apName) {
		ApplicationContext context = DWQueueApplicationContextProvider.getApplicationContext();
		DWRabbitmqClientHolder clientHolder = context.getBean(DWRabbitmqClientHolder.class);
		
		List<Map<String, String>> clients = new ArrayList<>();
		try {
			// If the lookup fails, the exception is printed and the empty list yields "[]".
			clients = clientHolder.get(tenantId, apName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		JSONArray responseJa = new JSONArray(clients);
		
		return responseJa.toString();
	}

}
