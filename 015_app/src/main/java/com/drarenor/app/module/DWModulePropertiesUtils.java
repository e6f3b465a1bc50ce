/*
 * Resolves a module property by asking each configuration layer in turn and keeping the first
 * non-null value; the current-module variants take the module name from DWModuleClassLoader.
 */
package com.drarenor.app.module;

import com.drarenor.app.common.DWPropertiesUtils;

/**
 * 模块的分层配置: 依序寻找客制、行业、应用层的模块配置档, 最后是平台层的模块配置档, 先找到者优先
 */
public final class DWModulePropertiesUtils {

	private DWModulePropertiesUtils() {
	}

	public static String getProperty(String propertiesName, String moduleName, String key) {
		return getProperty(propertiesName, moduleName, key, null);
	}

	public static String getProperty(String propertiesName, String moduleName, String key, String defaultValue) {
		// The order is customization, industry, application, platform: a key set in both the
		// customization and platform files takes the customization value, and an empty string in a
		// higher layer still wins, since only null moves on.
		String value = DWPropertiesUtils.getCustomizationModuleProperty(propertiesName, moduleName, key);
		if (value == null) {
			value = DWPropertiesUtils.getIndustryModuleProperty(propertiesName, moduleName, key);
		}
		if (value == null) {
			value = DWPropertiesUtils.getApplicationModuleProperty(propertiesName, moduleName, key);
		}
		if (value == null) {
			value = DWPropertiesUtils.getPlatformModuleProperty(propertiesName, moduleName, key);
		}
		return (value == null) ? defaultValue : value;
	}

	/**
	 * 读取目前线程所在模块(DWModuleClassLoader.getCurrentModuleName)的配置
	 */
	public static String getCurrentModuleProperty(String propertiesName, String key) {
		return getCurrentModuleProperty(propertiesName, key, null);
	}

	public static String getCurrentModuleProperty(String propertiesName, String key, String defaultValue) {
		return getProperty(propertiesName, DWModuleClassLoader.getCurrentModuleName(), key, defaultValue);
	}
}
