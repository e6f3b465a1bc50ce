package com.drarenor.app.service;

import com.drarenor.app.eai.CallbackTask;

import java.util.Map;

/**
 * Answer of the last callback of a chain of fasync calls: the chain's total result is then sent as
 * the callback of the chain's first call, and the callback task runs with the answer to it.
 */
public class DWEAIFasyncChainEndResult extends DWEAIResult {

	private static final long serialVersionUID = 1L;

	/**
	 * Both fields are transient, so Java serialization and Gson skip them. Only std_data is
	 * written.
	 */
	private transient CallbackTask callbackTask;

	private transient DWEAIChainTotalResult chainTotalResult;

	public DWEAIFasyncChainEndResult(String code, String sql_code, String description, Map<String, Object> parameter,
			CallbackTask callbackTask, DWEAIChainTotalResult chainTotalResult) {
		super(code, sql_code, description, parameter);
		this.callbackTask = callbackTask;
		this.chainTotalResult = chainTotalResult;
	}

	public CallbackTask getCallbackTask() {
		return callbackTask;
	}

	/**
	 * Sent as the callback of the chain's first call, after this answer.
	 */
	public DWEAIChainTotalResult getChainTotalResult() {
		return chainTotalResult;
	}
}
