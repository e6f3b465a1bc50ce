/*
 * Declares what a reader of the group source, meaning settings shared by several applications,
 * must answer: log4j2 XML, module and application Spring XML, resources, properties and message
 * strings, each named without an extension.
 */
package com.drarenor.app.common.config.reader;

import com.drarenor.app.common.config.Extension;

import java.util.Locale;
import java.util.Properties;

/**
 * 群组(多个应用共用)配置来源的读取器. 读不到时回传 null.
 */
public interface BaseGroupReader {

	String getGroupLog4j2Xml();

	String getGroupModuleSpringXml(String xmlNameWithoutExtension);

	String getGroupApplicationSpringXml(String xmlNameWithoutExtension);

	String getGroupModuleResource(String nameWithoutExtension, Extension extension);

	String getGroupApplicationResource(String nameWithoutExtension, Extension extension);

	Properties getGroupProperties(String path, String propertiesNameWithoutExtension);

	String getGroupApplicationString(String baseName, String key, Object... patternArguments);

	String getGroupModuleString(String baseName, String key, Object... patternArguments);

	/**
	 * The only lookup here that takes an explicit class loader and locale; the other string
	 * lookups leave both to the implementation.
	 */
	String getGroupString(ClassLoader cl, String baseName, Locale locale, String key, Object... patternArguments);

	/**
	 * Both i18n methods default to null, so a group reader that doesn't override them offers no
	 * whole-bundle Properties, and callers must handle null.
	 */
	default Properties getApplicationI18nProperties(String baseName, Locale locale) {
		return null;
	}

	default Properties getModuleI18nProperties(String groupName, String baseName, Locale locale) {
		return null;
	}
}
