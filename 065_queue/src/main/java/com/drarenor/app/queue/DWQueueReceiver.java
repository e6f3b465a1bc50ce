/*
 * Base class for message handlers. Subclasses implement onReceive, and callers go through execute,
 * which turns any Exception into an onFail report that carries the stack trace. onSuccess and
 * onFail put a JSON object with the receiverId, a boolean result and a response string onto a
 * queue. That queue must be supplied through setResponse first, because offer on a null field
 * throws NullPointerException.
 */
package com.drarenor.app.queue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;

public abstract class DWQueueReceiver {
	private String receiverId;
	private BlockingQueue<JSONObject> response;
	
	public abstract void onReceive(String message);
	
	/**
	 * A receiver without a given id gets a random one.
	 */
	public DWQueueReceiver() {
		this(UUID.randomUUID().toString());
	}
	
	public DWQueueReceiver(String receiverId) {
		this.receiverId = receiverId;
	}
	
	public void onSuccess() {
		onSuccess("");
	}
	
	/**
	 * For example, onSuccess("ok") on receiver "r1" offers
	 * {"receiverId":"r1","result":true,"response":"ok"}.
	 */
	public void onSuccess(String response) {
		JSONObject jo = new JSONObject();
		jo.put("receiverId", receiverId);
		jo.put("result", true);
		jo.put("response", response);
		this.response.offer(jo);
	}
	
	public void onFail() {
		onFail("");
	}
	
	public void onFail(String response) {
		JSONObject jo = new JSONObject();
		jo.put("receiverId", receiverId);
		jo.put("result", false);
		jo.put("response", response);
		this.response.offer(jo);
	}
	
	/**
	 * Only Exception is caught; an Error thrown by onReceive propagates and reports nothing.
	 */
	public void execute(String message) {
		try {
			this.onReceive(message);
		} catch (Exception e) {
			StringWriter stringWriter = new StringWriter();
			e.printStackTrace(new PrintWriter(stringWriter));
			onFail(stringWriter.toString());
		}
	}
	
	public void setResponse(BlockingQueue<JSONObject> response) {
		this.response = response;
	}
	
	public String getReceiverId() {
		return receiverId;
	}
}
