/*
 * Declares the reads a config source answers, split by layer into platform, platform module,
 * application module and application, plus the message strings it inherits from
 * ResourceBundleReader.
 */
package com.drarenor.app.common.config.reader;

import com.drarenor.app.common.config.Extension;
import com.drarenor.app.common.config.reader.resourcebundle.ResourceBundleReader;

import java.util.Properties;

/**
 * 配置来源(本地、远端)的读取器: 配置档、资源档与多语系字符串. 读不到时回传 null.
 */
public interface BaseReader extends ResourceBundleReader {

	String getLog4j2Xml();

	/**
	 * Platform-module and application-module Spring XML have separate methods, and each takes the
	 * module name first.
	 */
	String getPlatformModuleSpringXml(String module, String xmlNameWithoutExtension);

	String getModuleSpringXml(String module, String xmlNameWithoutExtension);

	String getApplicationSpringXml(String xmlNameWithoutExtension);

	String getPlatformSpringXml(String xmlNameWithoutExtension);

	String getModuleResource(String module, String nameWithoutExtension, Extension extension);

	String getApplicationResource(String nameWithoutExtension, Extension extension);

	String getPlatformResource(String nameWithoutExtension, Extension extension);

	/**
	 * 不分层的共用资源; 来源没有共用资源时回传 null
	 */
	default String getResource(String resourceBaseName, Extension resourceExtension) {
		return null;
	}

	/**
	 * Properties are found by a path plus a name without extension, unlike the layered methods,
	 * which take no path.
	 */
	Properties getProperties(String path, String propertiesNameWithoutExtension);
}
