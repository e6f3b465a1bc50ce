package com.drarenor.app.service;

import java.util.HashMap;
import java.util.Map;

/**
 * Answer of a callback in the middle of a chain of fasync calls: the chain goes on (the callback
 * has made the chain's next call). Chain parameters go with the answer, under std_data
 * "chain_parameter".
 */
public class DWEAIChainProgressResult extends DWEAIResult {

	private static final long serialVersionUID = 1L;

	public DWEAIChainProgressResult(String code, String sql_code, String description, Map<String, Object> parameter) {
		super(code, sql_code, description, parameter);
	}

	/**
	 * Creates the chain_parameter map on first use and adds later keys to it. A repeated key
	 * replaces its value.
	 */
	@SuppressWarnings("unchecked")
	public void setChainParameter(String key, Object value) {
		((Map<String, Object>) getStdData().computeIfAbsent("chain_parameter", k -> new HashMap<>())).put(key, value);
	}
}
