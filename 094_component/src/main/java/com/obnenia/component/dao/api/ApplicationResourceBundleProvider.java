package com.obnenia.component.dao.api;

/**
 * Messages of the application's resource bundles.
 */
public interface ApplicationResourceBundleProvider {

	/**
	 * The default is given together with the pattern arguments that fill the message.
	 */
	String getValue(String key, String defaultValue, Object... patternArguments);
}
