package com.obnenia.component.dao.api;

import java.util.Properties;

/**
 * Settings of a module, from its properties files.
 */
public interface ModulePropertiesProvider {

	/**
	 * Like ApplicationPropertiesProvider, plus a module name, since each module keeps its own
	 * settings.
	 */
	String getValue(String propertiesName, String moduleName, String key);

	String getValue(String propertiesName, String moduleName, String key, String defaultValue);

	Properties get(String propertiesName, String moduleName);
}
