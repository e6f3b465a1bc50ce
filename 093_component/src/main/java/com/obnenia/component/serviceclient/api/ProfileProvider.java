package com.obnenia.component.serviceclient.api;

import java.util.Map;

/**
 * The profile (user, tenant) of the current request.
 */
public interface ProfileProvider {

	/**
	 * Callers treat a null map as no profile; DapEaiRequestContextProvider then falls back to its
	 * default.
	 */
	Map<String, Object> get();

	void set(Map<String, Object> profile);
}
