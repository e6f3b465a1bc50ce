/*
 * Sends a text message to a remote topic through the queue producer and blocks for the reply.
 * invoke wraps the callbacks around a one-slot queue, defaults a non-positive timeout to 30
 * seconds, calls onSend, then takes the result from that queue.
 */
package com.drarenor.app.persistconn.client;

import com.drarenor.app.queue.DWQueueProducer;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 非同步執行遠端連線呼叫
 * 
 * 將呼叫結果透過callback方式實作
 *
 */
public class SendMessage extends DWPersistconnClient {
	
	/**
	 * 建構式
	 * @param topic 遠端服務名稱
	 * @param message  參數
	 * @param timeout  逾時時間
	 * @param timeoutUnit 逾時時間單位
	 * @param completeCallback 呼叫成功callback
	 * @param timeoutCallback 呼叫逾時callback
	 */
	public SendMessage(final String topic, final String message, final Integer timeout, final TimeUnit timeoutUnit,
			final DWQueueProducer.CompleteCallback completeCallback, final DWQueueProducer.TimeoutCallback timeoutCallback) {
		this._topic = topic;
		this._message = message;
		this._timeout = timeout;
		this._timeoutUnit = timeoutUnit;
		this._completeCallback = completeCallback;
		this._timeoutCallback = timeoutCallback;
	}

	@Override
	public String invoke() throws Exception {
		DWQueueProducer producer = super.getDWQueueProducer();
		BlockingQueue<String> response = new ArrayBlockingQueue<String>(1);
		RpcCompleteCallback rpcCompleteCallback = new RpcCompleteCallback(response, this._completeCallback);
		RpcTimeoutCallback rpcTimeoutCallback = new RpcTimeoutCallback(response, this._timeoutCallback);
		// The default is applied before onSend so the producer receives it; a null timeout fails
		// on unboxing here.
		if(this._timeout <= 0) {
			this._timeout = 30;//預設30秒
			this._timeoutUnit = TimeUnit.SECONDS;
		}
		producer.onSend(this._topic, this._message, rpcCompleteCallback, rpcTimeoutCallback, this._timeout, this._timeoutUnit);
		// Returns the first string placed in the queue; the calling thread stays blocked until
		// then.
		return response.take();
	}
}
