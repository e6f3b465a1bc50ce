package com.obnenia.component.serviceclient.api;

import java.util.Map;

/**
 * The token of the current request, and the inner token added to the headers of a call.
 */
public interface TokenProvider {

	String get();

	void set(String token);

	/**
	 * Adds to the map it is given, so the caller must pass a mutable map.
	 */
	void addInnerToken(Map<String, String> headers);
}
