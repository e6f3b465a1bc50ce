/*
 * Carries an asynchronous task, an optional callback task and execution settings (a rate-limit
 * flag, a pool name and a pool size) alongside the base result data. The constructors chain. The
 * one- and two-task forms pass empty code strings and a fresh map, and the five-argument form
 * swaps a null parameter map for a new one. The six-, seven- and nine-argument forms pass the
 * parameter map through unchanged. All fields stay mutable through setters after construction.
 */
package com.drarenor.app.service;

import com.drarenor.app.eai.CallbackTask;
import com.drarenor.app.eai.FasyncTask;

import java.util.HashMap;
import java.util.Map;

public class DWEAIFasyncResult extends DWEAIResult {

	private static final long serialVersionUID = 1L;

	private FasyncTask fasyncTask = null;

	private CallbackTask callbackTask = null;

	/**
	 * Defaults to false unless the seven- or nine-argument constructor sets it.
	 */
	private boolean fasyncRateLimit = false;

	private String fasyncTaskPoolName = null;

	/**
	 * Stays at 20 for every constructor except the nine-argument one, which is the only one that
	 * sets pool name and size.
	 */
	private int fasyncTaskPoolSize = 20;

	public DWEAIFasyncResult(FasyncTask fasyncTask) {
		this("","","", new HashMap<>(), fasyncTask, null);
	}

	public DWEAIFasyncResult(FasyncTask fasyncTask, CallbackTask callbackTask) {
		this("","","", new HashMap<>(), fasyncTask, callbackTask);
	}

	public DWEAIFasyncResult(
			String code,
			String sql_code,
			String description,
			Map<String, Object> parameter,
			FasyncTask fasyncTask) {
		// This is the only constructor that replaces a null parameter map before it reaches the
		// parent.
		this(code, sql_code, description, parameter == null ? new HashMap<>() : parameter, fasyncTask, null);
	}

	public DWEAIFasyncResult(
			String code,
			String sql_code,
			String description,
			Map<String, Object> parameter,
			FasyncTask fasyncTask,
			CallbackTask callbackTask) {
		super(code, sql_code, description, parameter);
		this.fasyncTask = fasyncTask;
		this.callbackTask = callbackTask;
	}

	/**
	 * Pool name stays null and pool size stays at 20 here; only the rate-limit flag is added over
	 * the six-argument form.
	 */
	public DWEAIFasyncResult(
			String code,
			String sql_code,
			String description,
			Map<String, Object> parameter,
			FasyncTask fasyncTask,
			CallbackTask callbackTask,
			boolean fasyncRateLimit) {
		super(code, sql_code, description, parameter);
		this.fasyncTask = fasyncTask;
		this.callbackTask = callbackTask;
		this.fasyncRateLimit = fasyncRateLimit;
	}

	public DWEAIFasyncResult(
			String code,
			String sql_code,
			String description,
			Map<String, Object> parameter,
			FasyncTask fasyncTask,
			CallbackTask callbackTask,
			boolean fasyncRateLimit,
			String fasyncTaskPoolName,
			int fasyncTaskPoolSize) {
		super(code, sql_code, description, parameter);
		this.fasyncTask = fasyncTask;
		this.callbackTask = callbackTask;
		this.fasyncRateLimit = fasyncRateLimit;
		this.fasyncTaskPoolName = fasyncTaskPoolName;
		this.fasyncTaskPoolSize = fasyncTaskPoolSize;
	}

	public FasyncTask getFasyncTask() {
		return fasyncTask;
	}

	public void setFasyncTask(FasyncTask fasyncTask) {
		this.fasyncTask = fasyncTask;
	}

	public CallbackTask getCallbackTask() {
		return callbackTask;
	}

	public void setCallbackTask(CallbackTask callbackTask) {
		this.callbackTask = callbackTask;
	}

	public void setFasyncRateLimit(boolean fasyncRateLimit) {
		this.fasyncRateLimit = fasyncRateLimit;
	}

	public boolean isFasyncRateLimit() {
		return fasyncRateLimit;
	}

	public String getFasyncTaskPoolName() {
		return fasyncTaskPoolName;
	}

	public void setFasyncTaskPoolName(String fasyncTaskPoolName) {
		this.fasyncTaskPoolName = fasyncTaskPoolName;
	}

	public int getFasyncTaskPoolSize() {
		return fasyncTaskPoolSize;
	}

	public void setFasyncTaskPoolSize(int fasyncTaskPoolSize) {
		this.fasyncTaskPoolSize = fasyncTaskPoolSize;
	}
}
