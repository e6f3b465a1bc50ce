/*
 * Declares the string lookups a message source answers per layer (platform, application, module),
 * or by an explicit class loader and locale, with optional whole-bundle Properties.
 */
package com.drarenor.app.common.config.reader.resourcebundle;

import java.util.Locale;
import java.util.Properties;

/**
 * 多语系字符串的读取器. 读不到时回传 null.
 */
public interface ResourceBundleReader {

	String getPlatformString(String baseName, String key, Object... patternArguments);

	String getApplicationString(String baseName, String key, Object... patternArguments);

	String getModuleString(String moduleName, String baseName, String key, Object... patternArguments);

	/**
	 * Unlike the layered lookups, the caller chooses both the class loader and the locale here.
	 */
	String getString(ClassLoader cl, String baseName, Locale locale, String key, Object... patternArguments);

	/**
	 * 应用层多语系资源的全部内容; 读取器不提供时回传 null
	 */
	default Properties getApplicationI18nProperties(String baseName, Locale locale) {
		return null;
	}

	/**
	 * 模块多语系资源的全部内容; 读取器不提供时回传 null
	 */
	default Properties getModuleI18nProperties(String groupName, String baseName, Locale locale) {
		return null;
	}
}
