package com.drarenor.app.service;

import com.drarenor.app.eai.FasyncChainTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Answer of an EAI service that starts a chain of fasync calls: answered at once, like a fasync
 * result; its chain task runs on the fasync pool and sends no callback, since the chain's last
 * callback ends it with a DWEAIFasyncChainEndResult. Chain parameters go with the answer, under
 * std_data "chain_parameter".
 */
public class DWEAIFasyncChainResult extends DWEAIFasyncResult {

	private static final long serialVersionUID = 1L;

	public DWEAIFasyncChainResult(String code, String sql_code, String description, Map<String, Object> parameter,
			FasyncChainTask chainTask) {
		// Adapts the void chain task to FasyncTask by returning null. chainTask is called only
		// when the task runs, so a null one fails then, not here.
		super(code, sql_code, description, parameter, () -> {
			chainTask.execute();
			return null;
		});
	}

	/**
	 * Shares the chain_parameter map created on first use. A repeated key replaces its value.
	 */
	@SuppressWarnings("unchecked")
	public void setChainParameter(String key, Object value) {
		((Map<String, Object>) getStdData().computeIfAbsent("chain_parameter", k -> new HashMap<>())).put(key, value);
	}
}
