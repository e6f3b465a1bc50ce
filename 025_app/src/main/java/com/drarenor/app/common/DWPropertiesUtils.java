/*
 * Resolves configuration values from properties files grouped by layer: platform, application,
 * industry and customization, each with a per-module variant. Each layer method asks DWPathUtils
 * for that layer's folder on every call and hands it, with the file name, to the generic
 * getProperties or getProperty, which get the file's contents from ConfigPool. Single-key lookups
 * return a caller-supplied default, or null, when the file or key is absent. A placeholder file
 * name sends the lookup to DWAdapterConfigUtils instead.
 */
package com.drarenor.app.common;

import com.drarenor.app.common.config.ConfigPool;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DWPropertiesUtils {

    /**
     * Package-private and empty; all members are static, so callers never need an instance.
     */
    DWPropertiesUtils() {}

    /**
     * Loads every entry from the stream into a new Properties; Properties.load leaves the stream
     * open, so closing it stays with the caller, and read or format errors surface as IOException.
     */
    public static Properties getProperties(InputStream inputStream) throws IOException {
		Properties properties = new Properties();
		properties.load(inputStream);
    	return properties;
	}

	/**
	 * Every layer-specific lookup below funnels through the shared ConfigPool, so repeated calls
	 * for the same path and name go to the pool rather than building a fresh Properties each time.
	 * The pool is looked up on each call: log4j2 builds its appenders (which read appId here) at
	 * JVM start, before the program sets the ConfigPool up.
	 */
	public static Properties getProperties(String path, String propertiesName) {
    	return ConfigPool.getInstance().getProperties(path, propertiesName);
	}

	public static String getProperty(String path, String propertiesName, String key) {
		// A null default means a missing file or key yields null.
		return getProperty(path, propertiesName, key, null);
	}
	
	public static String getProperty(String path, String propertiesName, String key, String defaultValue) {
		// The default survives unless the file exists and holds the key.
		String result = defaultValue;
		// 适配器配置由 DWAdapterConfigUtils 提供
		if ("${adapterProperties}".equals(propertiesName)) {
			// Returns before path is resolved, so both path and defaultValue are ignored here, and
			// whatever the adapter returns, null included, goes straight back.
			return DWAdapterConfigUtils.getConfig(key);
		}
		Properties properties = getProperties(path, propertiesName);
		// Testing containsKey rather than the value keeps explicit empty entries: a line
		// "timeout=" yields "" instead of the default, and only a key that is truly absent falls
		// back.
		if (properties != null  && properties.containsKey(key)) {
			result = properties.getProperty(key);
		}
		return result;
	}

	public static Properties getPlatformProperties(String propertiesName) {
		// The folder is recomputed on each call, so a change in DWPathUtils' result takes effect
		// on the next lookup.
		String path = DWPathUtils.getPlatformConfPath();
    	return getProperties(path, propertiesName);
	}
	
	public static String getPlatformProperty(String propertiesName, String key) {
		// Same as the three-argument form with a null default.
		return getPlatformProperty(propertiesName, key, null);
	}
	
	public static String getPlatformProperty(String propertiesName, String key, String defaultValue) {
		String path = DWPathUtils.getPlatformConfPath();
		// Every single-key layer method has this shape: resolve the folder, then defer to
		// getProperty so the placeholder and default rules apply the same way.
		return getProperty(path, propertiesName, key, defaultValue);
	}
	
	public static Properties getPlatformModuleProperties(String propertiesName, String moduleName) {
		// Module variants pass the module name to DWPathUtils, so the same file name can resolve
		// to a different folder for each module.
		String path = DWPathUtils.getPlatformModuleConfPath(moduleName);
		return getProperties(path, propertiesName);
	}
	
	public static String getPlatformModuleProperty(String propertiesName, String moduleName, String key) {
		return getPlatformModuleProperty(propertiesName, moduleName, key, null);
	}
	
	public static String getPlatformModuleProperty(String propertiesName, String moduleName, String key, String defaultValue) {
		String path = DWPathUtils.getPlatformModuleConfPath(moduleName);
		return getProperty(path, propertiesName, key, defaultValue);
	}
	
	public static Properties getApplicationProperties(String propertiesName) {
		String path = DWPathUtils.getApplicationConfPath();
    	// Returns whatever ConfigPool returns for this path, which may be null; getProperty guards
    	// against that, direct callers must too.
    	return getProperties(path, propertiesName);
	}

	public static String getApplicationProperty(String propertiesName, String key) {
		return getApplicationProperty(propertiesName, key, null);
	}

	public static String getApplicationProperty(String propertiesName, String key, String defaultValue) {
		String path = DWPathUtils.getApplicationConfPath();
		return getProperty(path, propertiesName, key, defaultValue);
	}

	public static Properties getApplicationModuleProperties(String propertiesName, String moduleName) {
		String path = DWPathUtils.getApplicationModuleConfPath(moduleName);
		return getProperties(path, propertiesName);
	}
	
	public static String getApplicationModuleProperty(String propertiesName, String moduleName, String key) {
		return getApplicationModuleProperty(propertiesName, moduleName, key, null);
	}
	
	public static String getApplicationModuleProperty(String propertiesName, String moduleName, String key, String defaultValue) {
		String path = DWPathUtils.getApplicationModuleConfPath(moduleName);
		return getProperty(path, propertiesName, key, defaultValue);
	}
	
	public static Properties getIndustryProperties(String propertiesName) {
		String path = DWPathUtils.getIndustryConfPath();
    	// Industry-level file set, same lookup path as the other layers.
    	return getProperties(path, propertiesName);
	}

	public static String getIndustryProperty(String propertiesName, String key) {
		return getIndustryProperty(propertiesName, key, null);
	}

	public static String getIndustryProperty(String propertiesName, String key, String defaultValue) {
		String path = DWPathUtils.getIndustryConfPath();
		return getProperty(path, propertiesName, key, defaultValue);
	}

	public static Properties getIndustryModuleProperties(String propertiesName, String moduleName) {
		String path = DWPathUtils.getIndustryModuleConfPath(moduleName);
		return getProperties(path, propertiesName);
	}
	
	public static String getIndustryModuleProperty(String propertiesName, String moduleName, String key) {
		return getIndustryModuleProperty(propertiesName, moduleName, key, null);
	}
	
	public static String getIndustryModuleProperty(String propertiesName, String moduleName, String key, String defaultValue) {
		String path = DWPathUtils.getIndustryModuleConfPath(moduleName);
		return getProperty(path, propertiesName, key, defaultValue);
	}
	
	public static Properties getCustomizationProperties(String propertiesName) {
		String path = DWPathUtils.getCustomizationConfPath();
    	// Customization-level file set, same lookup path as the other layers.
    	return getProperties(path, propertiesName);
	}

	public static String getCustomizationProperty(String propertiesName, String key) {
		return getCustomizationProperty(propertiesName, key, null);
	}

	public static String getCustomizationProperty(String propertiesName, String key, String defaultValue) {
		String path = DWPathUtils.getCustomizationConfPath();
		return getProperty(path, propertiesName, key, defaultValue);
	}

	public static Properties getCustomizationModuleProperties(String propertiesName, String moduleName) {
		String path = DWPathUtils.getCustomizationModuleConfPath(moduleName);
		return getProperties(path, propertiesName);
	}
	
	public static String getCustomizationModuleProperty(String propertiesName, String moduleName, String key) {
		return getCustomizationModuleProperty(propertiesName, moduleName, key, null);
	}
	
	public static String getCustomizationModuleProperty(String propertiesName, String moduleName, String key, String defaultValue) {
		String path = DWPathUtils.getCustomizationModuleConfPath(moduleName);
		// Module-level customization lookup; with a null moduleName the result depends on how
		// DWPathUtils builds the path.
		return getProperty(path, propertiesName, key, defaultValue);
	}
	
}
