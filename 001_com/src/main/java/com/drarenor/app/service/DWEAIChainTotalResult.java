package com.drarenor.app.service;

import java.util.Map;

/**
 * What a chain of fasync calls answers in the end: sent as the callback of the chain's first call.
 */
public class DWEAIChainTotalResult extends DWEAIFasyncTaskResult {

	private static final long serialVersionUID = 1L;

	public DWEAIChainTotalResult(String code, String sql_code, String description, Map<String, Object> parameter) {
		// The implicit superclass constructor starts from empty strings and an empty map, so the
		// setters then overwrite them.
		setCode(code);
		setSqlCode(sql_code);
		setDescription(description);
		setParameterUnderStd_data(parameter);
	}
}
