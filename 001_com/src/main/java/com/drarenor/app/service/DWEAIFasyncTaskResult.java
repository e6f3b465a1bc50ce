package com.drarenor.app.service;

import java.util.HashMap;
import java.util.Map;

/**
 * Result of the task of a fasync EAI service: what its callback carries, with the extra headers
 * the callback is sent with (a key without the "digi-" prefix gets it).
 */
public class DWEAIFasyncTaskResult extends DWEAIResult {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so it is not written with the body and travels only as callback headers. It
	 * starts empty when built by a constructor.
	 */
	private transient Map<String, String> customHeader = new HashMap<>();

	public Map<String, String> getCustomHeader() {
		return customHeader;
	}
}
