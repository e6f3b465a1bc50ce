/*
 * Sending contract for queue producers. Every onSend and onFileSend overload takes a receiver id
 * and a command. Each can optionally add a completion callback, a timeout callback, or both, with
 * the wait given as an amount plus a TimeUnit. onFileSend also carries a user id and a path.
 */
package com.drarenor.app.queue;

import java.util.concurrent.TimeUnit;

/**
 * 伫列沟通端介面
 *
 */
public interface DWQueueProducer {
	/**
	 * Both callback types receive one result string, which lets one implementation feed a shared
	 * queue, as the broadcast callbacks do.
	 */
	interface CompleteCallback {
		public void onCallback(String result);
	}
	
	interface TimeoutCallback {
		public void onCallback(String result);
	}
	
	public void onSend(String receiverId, String command) throws Exception;
	public void onSend(String receiverId, String command, CompleteCallback completeCallback) throws Exception;
	/**
	 * The wait is an Integer amount read in the given unit; for example, 30 with TimeUnit.SECONDS
	 * means thirty seconds.
	 */
	public void onSend(String receiverId, String command, TimeoutCallback timeoutCallback, Integer longTime, TimeUnit timeUnit) throws Exception;
	public void onSend(String receiverId, String command, CompleteCallback completeCallback, TimeoutCallback timeoutCallback, Integer longTime, TimeUnit timeUnit) throws Exception;
	
	public void onFileSend(String receiverId, String command, String userId, String path) throws Exception;
	public void onFileSend(String receiverId, String command, String userId, String path, CompleteCallback completeCallback) throws Exception;
	public void onFileSend(String receiverId, String command, String userId, String path, TimeoutCallback timeoutCallback, Integer longTime, TimeUnit timeUnit) throws Exception;
	public void onFileSend(String receiverId, String command, String userId, String path, CompleteCallback completeCallback, TimeoutCallback timeoutCallback, Integer longTime, TimeUnit timeUnit) throws Exception;
	
}
