/*
 * Reads group-level configuration from the group config service and returns it as XML text,
 * resource text, Properties or localized message strings. Every lookup goes through
 * getGroupConfigFileString, which fetches one named config file in a given format. Blank content
 * counts as not found: it is logged at debug level and answered with null or an empty Properties.
 * Module-shared names get the "share." prefix, and application names are used as given.
 * Platform-scoped requests return nothing. Message lookups first try the locale-suffixed file and
 * then fall back once to the bare base name.
 */
package com.drarenor.app.common.config.remote;

import com.ctrip.framework.apollo.core.enums.ConfigFileFormat;
import com.drarenor.apollo.group.GroupConfigFile;
import com.drarenor.apollo.group.GroupConfigService;
import com.drarenor.app.common.DWApplicationClassLoader;
import com.drarenor.app.common.config.ConfigType;
import com.drarenor.app.common.config.Extension;
import com.drarenor.app.common.config.ExtensionUtils;
import com.drarenor.app.common.config.reader.BaseGroupReader;
import com.drarenor.app.common.config.reader.resource.LocaleReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GroupReader implements BaseGroupReader {

	private final static String TAG = "[GroupReader] ";

	private final static String CANT_FIND_FORM_REMOTE = "can't find from remote - ";

	/**
	 * Prefix for config files that modules share, so the name "beans" is looked up as
	 * "share.beans".
	 */
	private final static String KEY_SHARE = "share.";

	private static Log log = LogFactory.getLog(GroupReader.class);

	/**
	 * 取得群組Log4J2 XML
	 * 
	 * @return
	 */
	@Override
	public String getGroupLog4j2Xml() {
		// The group log4j2 configuration is a single XML file with a fixed name and no scope
		// prefix.
		String content = getGroupConfigFileString("log4j2", ConfigFileFormat.XML);
		if (StringUtils.isBlank(content)) {
			log.debug(TAG + CANT_FIND_FORM_REMOTE + "log4j2");
			return null;
		}
		return content;
	}

	/**
	 * 取得群組中模組共享Spring XML
	 * 
	 * @return
	 */
	@Override
	public String getGroupModuleSpringXml(String xmlNameWithoutExtension) {
		// Module-shared XML lives under the prefixed name, so "dao" is fetched as "share.dao".
		String key = KEY_SHARE + xmlNameWithoutExtension;
		String content = getGroupConfigFileString(key, ConfigFileFormat.XML);
		if (StringUtils.isBlank(content)) {
			log.debug(TAG + CANT_FIND_FORM_REMOTE + key);
			return null;
		}
		return content;
	}

	/**
	 * 取得群組中應用Spring XML
	 * 
	 * @return
	 */
	@Override
	public String getGroupApplicationSpringXml(String xmlNameWithoutExtension) {
		// Application XML uses the caller's name unchanged, unlike the module variant above.
		String key = xmlNameWithoutExtension;
		String content = getGroupConfigFileString(key, ConfigFileFormat.XML);
		if (StringUtils.isBlank(content)) {
			log.debug(TAG + CANT_FIND_FORM_REMOTE + key);
			return null;
		}
		return content;
	}

	/**
	 * 取得群組中模組共享資源檔
	 * 
	 * @return
	 */
	@Override
	public String getGroupModuleResource(String nameWithoutExtension, Extension extension) {
		String key = KEY_SHARE + nameWithoutExtension;
		// The requested file format is derived from the extension, so one base name with two
		// extensions means two separate lookups.
		ConfigFileFormat configFileFormat = ExtensionUtils.toConfigFileFormat(extension);
		String content = getGroupConfigFileString(key, configFileFormat);
		if (StringUtils.isBlank(content)) {
			log.debug(TAG + CANT_FIND_FORM_REMOTE + key);
			return null;
		}
		return content;
	}

	/**
	 * 取得群組中應用資源檔
	 * 
	 * @return
	 */
	@Override
	public String getGroupApplicationResource(String nameWithoutExtension, Extension extension) {
		String key = nameWithoutExtension;
		ConfigFileFormat configFileFormat = ExtensionUtils.toConfigFileFormat(extension);
		String content = getGroupConfigFileString(key, configFileFormat);
		if (StringUtils.isBlank(content)) {
			log.debug(TAG + CANT_FIND_FORM_REMOTE + key);
			return null;
		}
		return content;
	}

	/**
	 * 取得群組 Properties
	 * 
	 * @param path
	 * @param propertiesNameWithoutExtension
	 * @return
	 */
	@Override
	public Properties getGroupProperties(final String path, final String propertiesNameWithoutExtension) {
		// ConfigInfo.get works out the config type and file name from the path; a null result ends
		// as an empty Properties in the overload below.
		ConfigInfo configInfo = ConfigInfo.get(path, propertiesNameWithoutExtension);
		return this.getGroupProperties(configInfo);
	}

	/**
	 * 取得群組 Properties
	 * 
	 * @param configInfo
	 * @return
	 */
	private Properties getGroupProperties(ConfigInfo configInfo) {
		// Every path through this method returns a Properties object, never null, whether nothing
		// is found, the scope is unsupported or parsing fails.
		if (configInfo == null) {
			return new Properties();
		}
		ConfigType configType = configInfo.getConfigType();
		String fileNameWithoutExtension = configInfo.getFileNameWithoutExtension();

		if (ConfigType.PLATFORM.equals(configType)) {
			// 群組目前不支援平台共享
			return new Properties();
		}

		/* 子模組會獲取共享資源檔，應用不用 */
		String key = fileNameWithoutExtension;
		// Only MODULE gets the share. prefix; APPLICATION and any other non-platform type read the
		// file name as is.
		if (ConfigType.MODULE.equals(configType)) {
			key = KEY_SHARE + fileNameWithoutExtension;
		}
		String content = getGroupConfigFileString(key, ConfigFileFormat.Properties);
		if (StringUtils.isBlank(content)) {
			log.debug(TAG + CANT_FIND_FORM_REMOTE + key);
			return new Properties();
		}
		Properties properties = new Properties();
		try {
			// Parses standard key=value properties text; on an IOException the method returns
			// empty Properties rather than keeping a partial load.
			properties.load(new StringReader(content));
		} catch (IOException e) {
			log.error("parse remote properties error, error message=" + e.getMessage());
			return new Properties();
		}
		return properties;
	}

	/**
	 * 取得群組應用 String
	 * 
	 * @param baseName
	 * @param key
	 * @param patternArguments
	 * @return
	 */
	@Override
	public String getGroupApplicationString(final String baseName, final String key, final Object... patternArguments) {
		// The locale is read at call time, so the same call can resolve to different files as the
		// current locale changes.
		final Locale locale = LocaleReader.getCurrentLocale();
		return this.getGroupApplicationString(baseName, locale, key, patternArguments);
	}

	/**
	 * 取得群組應用 String
	 * 
	 * @param baseName
	 * @param locale
	 * @param key
	 * @param patternArguments
	 * @return
	 */
	private String getGroupApplicationString(String baseName, Locale locale, String key,
			final Object... patternArguments) {
		String fileNameWithoutExtension = baseName;
		// With baseName "messages" and locale zh_TW the file becomes "messages_zh_TW"; a null
		// locale or one whose string is blank leaves "messages".
		if (locale != null && StringUtils.isNotBlank(locale.toString())) {
			fileNameWithoutExtension += "_" + locale;
		}

		ConfigInfo configInfo = new ConfigInfo();
		configInfo.setConfigType(ConfigType.APPLICATION);
		configInfo.setFileNameWithoutExtension(fileNameWithoutExtension);
		configInfo.setModifiedFileName(fileNameWithoutExtension);

		Properties properties = this.getGroupProperties(configInfo);
		if (properties.containsKey(key)) {
			// Properties loaded from text hold only String values, so this cast holds for anything
			// parsed above.
			String groupApplicationString = (String) properties.get(key);
			if (patternArguments != null && patternArguments.length > 0) {
				// An empty varargs array is not null, so it is checked for length too; with no
				// arguments the stored text is returned unformatted.
				groupApplicationString = String.format(groupApplicationString, patternArguments);
			}
			return groupApplicationString;
		}

		log.debug(TAG + CANT_FIND_FORM_REMOTE + key);

		// 嘗試降級查詢
		if (locale != null && StringUtils.isNotBlank(locale.toString())) {
			// Retries once with a null locale, which reads the bare base name; that call has no
			// locale and so returns null if the key is still missing. Example: messages_zh_TW
			// lacks the key, so messages is tried next.
			return this.getGroupApplicationString(baseName, null, key, patternArguments);
		}

		return null;
	}

	/**
	 * 取得群組模組 String
	 * 
	 * @param baseName
	 * @param key
	 * @param patternArguments
	 * @return
	 */
	@Override
	public String getGroupModuleString(final String baseName, final String key, final Object... patternArguments) {
		final Locale locale = LocaleReader.getCurrentLocale();
		return this.getGroupModuleString(baseName, locale, key, patternArguments);
	}

	/**
	 * 取得群組模組 String
	 * 
	 * @param baseName
	 * @param locale
	 * @param key
	 * @param patternArguments
	 * @return
	 */
	private String getGroupModuleString(String baseName, Locale locale, String key, final Object... patternArguments) {
		String fileNameWithoutExtension = baseName;
		if (locale != null && StringUtils.isNotBlank(locale.toString())) {
			fileNameWithoutExtension += "_" + locale;
		}

		ConfigInfo configInfo = new ConfigInfo();
		// MODULE type makes getGroupProperties add the share. prefix, so "messages_zh_TW" is read
		// as "share.messages_zh_TW".
		configInfo.setConfigType(ConfigType.MODULE);
		configInfo.setFileNameWithoutExtension(fileNameWithoutExtension);

		Properties properties = this.getGroupProperties(configInfo);
		if (properties.containsKey(key)) {
			String groupModuleString = (String) properties.get(key);
			if (patternArguments != null && patternArguments.length > 0) {
				groupModuleString = String.format(groupModuleString, patternArguments);
			}
			return groupModuleString;
		}

		log.debug(TAG + CANT_FIND_FORM_REMOTE + key);

		// 嘗試降級查詢
		if (locale != null && StringUtils.isNotBlank(locale.toString())) {
			// Same single-step fallback as the application variant, now against
			// "share.<baseName>".
			return this.getGroupModuleString(baseName, null, key, patternArguments);
		}

		return null;
	}

	/**
	 * 取得群組 String
	 * 
	 * @param cl
	 * @param baseName
	 * @param locale
	 * @param key
	 * @param patternArguments
	 * @return
	 */
	@Override
	public String getGroupString(ClassLoader cl, final String baseName, final Locale locale, String key,
			final Object... patternArguments) {
		// The class loader selects the scope and must not be null, since equals is called on it.
		// The platform loader yields null, the application loader itself reads application
		// strings, and any other loader is treated as a module.
		DWApplicationClassLoader appClassLoader = DWApplicationClassLoader.getInstance();
		// 群組目前不支援平台共享
		if (cl.equals(appClassLoader.getPlatformClassLoader())) {
			return null;
		} else if (cl.equals(appClassLoader)) {
			return this.getGroupApplicationString(baseName, locale, key, patternArguments);
		} else {
			return this.getGroupModuleString(baseName, locale, key, patternArguments);
		}
	}

	private String getGroupConfigFileString(String nameWithoutExtension, ConfigFileFormat configFileFormat) {
		// This is the only place that contacts GroupConfigService; the name carries any scope
		// prefix and the format selects the file type.
		GroupConfigFile groupConfigFile = GroupConfigService.getConfigFile(nameWithoutExtension, configFileFormat);
		return groupConfigFile.getContent();
	}

}
