/*
 * Adds broadcasts to the producer contract. They send to a list of receiver ids, wait up to the
 * given time, and return a String. The custom variant also takes maps of completion and timeout
 * callbacks keyed by string.
 */
package com.drarenor.app.queue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 伫列沟通端 saas 限定介面 
 * 
 */
public interface DWQueueSaasProducer extends DWQueueProducer {
	public String onStandardBroadcast(List<String> receiverId, String command, Integer longTime, TimeUnit timeUnit) throws Exception;
	public String onCustomBroadcast(List<String> receiverId, String command, Integer longTime, TimeUnit timeUnit, Map<String, DWQueueProducer.CompleteCallback> customCompleteCallbacks, Map<String, DWQueueProducer.TimeoutCallback> customTimeoutCallbacks) throws Exception;
}
