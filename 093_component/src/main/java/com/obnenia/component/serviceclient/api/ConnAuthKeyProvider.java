package com.obnenia.component.serviceclient.api;

/**
 * The key that authorizes the persistent connection.
 */
public interface ConnAuthKeyProvider {

	/**
	 * Declared to throw any Exception, so every caller must handle a failed lookup.
	 */
	String get() throws Exception;
}
