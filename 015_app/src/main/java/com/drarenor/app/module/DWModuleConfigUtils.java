/*
 * Reads one key from a module's module.properties through the layered lookup of
 * DWModulePropertiesUtils, returning defaultValue when no layer has the key.
 */
package com.drarenor.app.module;

/**
 * 模块设置档 module.properties 的分层读取
 */
public final class DWModuleConfigUtils {

	private static final String MODULE_CONFIG_PROPERTIES = "module";

	private DWModuleConfigUtils() {
	}

	public static String getProperty(String moduleName, String key, String defaultValue) {
		return DWModulePropertiesUtils.getProperty(MODULE_CONFIG_PROPERTIES, moduleName, key, defaultValue);
	}
}
