/*
 * Splits a file name at its last dot and maps an Extension to the Apollo client's
 * ConfigFileFormat.
 */
package com.drarenor.app.common.config;

import com.ctrip.framework.apollo.core.enums.ConfigFileFormat;

/**
 * 文件名称与扩展名的处理
 */
public final class ExtensionUtils {

	private ExtensionUtils() {
	}

	/**
	 * "spring-module.xml" -> "spring-module"; 没有扩展名时回传原名称
	 */
	public static String getNameWithoutExtension(String fileName) {
		// Only the last dot counts: "a.b.xml" gives "a.b", and a name that starts with its only
		// dot, such as ".env", gives an empty name.
		int dot = fileName.lastIndexOf('.');
		return (dot < 0) ? fileName : fileName.substring(0, dot);
	}

	/**
	 * "spring-module.xml" -> "xml"; 没有扩展名时回传空字符串
	 */
	public static String getFileExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return (dot < 0) ? "" : fileName.substring(dot + 1);
	}

	public static ConfigFileFormat toConfigFileFormat(Extension extension) {
		// Passes the extension's text, for example "yml", to ConfigFileFormat.fromString.
		return ConfigFileFormat.fromString(extension.getValue());
	}
}
