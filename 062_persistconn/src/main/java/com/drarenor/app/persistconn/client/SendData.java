/*
 * Uploads a local file to a remote topic through the queue producer and blocks until a result
 * string arrives. invoke wraps the caller's callbacks around a one-slot queue, defaults a
 * non-positive timeout, passes the file details to onFileSend, then waits on that queue.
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
public class SendData extends DWPersistconnClient {
	
	/**
	 * 待上傳檔案的路徑
	 */
	private String _localPath;
	/**
	 * 上傳後檔案名稱
	 */
	private String _fileName;
	/**
	 * 副檔名
	 */
	private String _extension;
	
	/**
	 * 建構式
	 * @param topic 遠端服務名稱
	 * @param timeout  逾時時間
	 * @param timeoutUnit 逾時時間單位
	 * @param completeCallback 呼叫成功callback
	 * @param timeoutCallback 呼叫逾時callback
	 * @param localPath 待上傳檔案的路徑
	 * @param fileName 上傳後檔案名稱
	 * @param extension 副檔名
	 */
	public SendData(final String topic, final Integer timeout, final TimeUnit timeoutUnit,
			final DWQueueProducer.CompleteCallback completeCallback, final DWQueueProducer.TimeoutCallback timeoutCallback,
			final String localPath, final String fileName, final String extension) {
		// Topic, timeout and callbacks are inherited fields that invoke reads; the three file
		// fields belong to this upload only.
		this._topic = topic;
		this._timeout = timeout;
		this._timeoutUnit = timeoutUnit;
		this._completeCallback = completeCallback;
		this._timeoutCallback = timeoutCallback;
		this._localPath = localPath;
		this._fileName = fileName;
		this._extension = extension;
	}

	@Override
	public String invoke() throws Exception {
		DWQueueProducer producer = super.getDWQueueProducer();
		BlockingQueue<String> response = new ArrayBlockingQueue<String>(1);
		RpcCompleteCallback rpcCompleteCallback = new RpcCompleteCallback(response, this._completeCallback);
		RpcTimeoutCallback rpcTimeoutCallback = new RpcTimeoutCallback(response, this._timeoutCallback);
		// Any timeout of zero or below, such as 0 or -5 minutes, becomes 30 seconds; the value is
		// unboxed here, so a null timeout throws.
		if(this._timeout <= 0) {
			this._timeout = 30;//預設30秒
			this._timeoutUnit = TimeUnit.SECONDS;
		}
		producer.onFileSend(this._topic,this._localPath,this._fileName,this._extension, rpcCompleteCallback, rpcTimeoutCallback, this._timeout, this._timeoutUnit);
		// take() has no time limit of its own and waits until the queue, shared only with the two
		// wrappers, receives a value.
		return response.take();
	}

}
