package com.obnenia.component.dao.api;

import java.util.Properties;

/**
 * Settings of the application, from its properties files.
 */
public interface ApplicationPropertiesProvider {

	String getValue(String propertiesName, String key);

	/**
	 * Pass a default to choose what a missing key yields.
	 */
	String getValue(String propertiesName, String key, String defaultValue);

	Properties get(String propertiesName);
}
