/*
 * Contract for reading a whole i18n resource as one Properties object, at application level or for
 * a named group.
 */
package com.drarenor.app.resource;

import java.util.Locale;
import java.util.Properties;

/**
 * 读取多语系资源的全部内容(各层合并后)
 */
public interface IDWI18nPropertiesReader {

	Properties getApplicationI18nProperties(String baseName, Locale locale);

	Properties getModuleI18nProperties(String groupName, String baseName, Locale locale);
}
