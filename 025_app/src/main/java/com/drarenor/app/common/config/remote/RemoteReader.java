/*
 * Reads remote configuration for three scopes, platform, application and module, and returns XML
 * text, resource text, merged Properties or localized message strings. Every fetch goes through
 * getConfigFileString, which sends APPLICATION and MODULE names to ApplicationConfigService and
 * PLATFORM names to PlatformConfigService. Module names are qualified as "module.name", and module
 * lookups also use a shared "share.name" file. Blank content counts as not found: it is logged at
 * debug level and yields null or empty Properties. Message lookups try the locale-suffixed file
 * first and then fall back once to the bare base name.
 */
package com.drarenor.app.common.config.remote;

import com.ctrip.framework.apollo.core.enums.ConfigFileFormat;
import com.drarenor.apollo.application.ApplicationConfigFile;
import com.drarenor.apollo.application.ApplicationConfigService;
import com.drarenor.apollo.platform.PlatformConfigFile;
import com.drarenor.apollo.platform.PlatformConfigService;
import com.drarenor.app.common.DWApplicationClassLoader;
import com.drarenor.app.common.config.ConfigType;
import com.drarenor.app.common.config.Extension;
import com.drarenor.app.common.config.ExtensionUtils;
import com.drarenor.app.common.config.reader.BaseReader;
import com.drarenor.app.common.config.reader.resource.LocaleReader;
import com.drarenor.app.module.DWModuleClassLoader;

import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoteReader implements BaseReader {
	private final static String TAG = "[RemoteReader] ";

	private final static String CANT_FIND_FORM_REMOTE = "can't find from remote - ";

	/**
	 * Prefix for files shared by all modules; it is consulted as a fallback for XML and resources
	 * and as a base layer for properties.
	 */
	private final static String KEY_SHARE = "share.";

	private static Log log = LogFactory.getLog(RemoteReader.class);

	@Override
	public String getLog4j2Xml() {
		// log4j2 is read from the application scope in XML format under a fixed name.
		String content = getXmlConfigFileString(ConfigType.APPLICATION, "log4j2");
		if (StringUtils.isBlank(content)) {
			log.debug(TAG + CANT_FIND_FORM_REMOTE + "log4j2");
			return null;
		}
		return content;
	}

	@Override
	public String getPlatformModuleSpringXml(String module, String xmlNameWithoutExtension) {
		// Platform-side module XML is addressed as "module.name", for example "auth.beans", inside
		// the platform scope.
		String key = module + "." + xmlNameWithoutExtension;
		String content = getXmlConfigFileString(ConfigType.PLATFORM, key);
		if (StringUtils.isBlank(content)) {
			log.debug(TAG + CANT_FIND_FORM_REMOTE + key);
			return null;
		}
		return content;
	}

	@Override
	public String getModuleSpringXml(String module, String xmlNameWithoutExtension) {
		String key = module + "." + xmlNameWithoutExtension;
		// Order matters: the module's own file wins, and "share.name" is fetched only when that
		// file is blank. Example: module "auth" with name "beans" tries "auth.beans", then
		// "share.beans", and returns null if both are blank.
		String content = getXmlConfigFileString(ConfigType.MODULE, key);
		if (StringUtils.isBlank(content)) {
			log.debug(TAG + CANT_FIND_FORM_REMOTE + key);

			key = KEY_SHARE + xmlNameWithoutExtension;
			content = getXmlConfigFileString(ConfigType.MODULE, key);
			if (StringUtils.isBlank(content)) {
				log.debug(TAG + CANT_FIND_FORM_REMOTE + key);
				return null;
			}
		}
		return content;
	}

	@Override
	public String getApplicationSpringXml(String xmlNameWithoutExtension) {
		String key = xmlNameWithoutExtension;
		String content = getXmlConfigFileString(ConfigType.APPLICATION, key);
		if (StringUtils.isBlank(content)) {
			log.debug(TAG + CANT_FIND_FORM_REMOTE + key);
			return null;
		}
		return content;
	}

	@Override
	public String getPlatformSpringXml(String xmlNameWithoutExtension) {
		// Platform XML carries a fixed "platform." prefix, so "beans" becomes "platform.beans".
		String key = "platform." + xmlNameWithoutExtension;
		String content = getXmlConfigFileString(ConfigType.PLATFORM, key);
		if (StringUtils.isBlank(content)) {
			log.debug(TAG + CANT_FIND_FORM_REMOTE + key);
			return null;
		}
		return content;
	}

	@Override
	public String getModuleResource(String module, String nameWithoutExtension, Extension extension) {
		// Same two-step search as getModuleSpringXml, but in the format derived from the extension
		// rather than XML.
		String key = module + "." + nameWithoutExtension;
		ConfigFileFormat configFileFormat = ExtensionUtils.toConfigFileFormat(extension);
		String content = getConfigFileString(ConfigType.MODULE, key, configFileFormat);
		if (StringUtils.isBlank(content)) {
			log.debug(TAG + CANT_FIND_FORM_REMOTE + key);

			key = KEY_SHARE + nameWithoutExtension;
			content = getConfigFileString(ConfigType.MODULE, key, configFileFormat);
			if (StringUtils.isBlank(content)) {
				log.debug(TAG + CANT_FIND_FORM_REMOTE + key);
				return null;
			}
		}
		return content;
	}

	@Override
	public String getApplicationResource(String nameWithoutExtension, Extension extension) {
		String key = nameWithoutExtension;
		ConfigFileFormat configFileFormat = ExtensionUtils.toConfigFileFormat(extension);
		String content = getConfigFileString(ConfigType.APPLICATION, key, configFileFormat);
		if (StringUtils.isBlank(content)) {
			log.debug(TAG + CANT_FIND_FORM_REMOTE + key);
			return null;
		}
		return content;
	}

	@Override
	public String getPlatformResource(String fileBaseName, Extension fileExtension) {
		// Platform resources use the base name with no prefix, unlike platform XML.
		String key = fileBaseName;
		ConfigFileFormat configFileFormat = ExtensionUtils.toConfigFileFormat(fileExtension);
		String content = getConfigFileString(ConfigType.PLATFORM, key, configFileFormat);
		if (StringUtils.isBlank(content)) {
			log.debug(TAG + CANT_FIND_FORM_REMOTE + key);
			return null;
		}
		return content;
	}

	@Override
	public Properties getProperties(final String path, final String propertiesNameWithoutExtension) {
		// ConfigInfo.get derives the scope and file names from the path; a null result becomes
		// empty Properties below.
		ConfigInfo configInfo = ConfigInfo.get(path, propertiesNameWithoutExtension);
		return this.getProperties(configInfo);
	}

	/**
	 * Builds one Properties from up to two remote files and never returns null. A parse error in
	 * either file returns empty Properties and discards anything already merged.
	 */
	private Properties getProperties(ConfigInfo configInfo) {
		if (configInfo == null) {
			return new Properties();
		}
		ConfigType configType = configInfo.getConfigType();
		String fileNameWithoutExtension = configInfo.getFileNameWithoutExtension();
		// The shared file is keyed by the plain file name and the scope file by the modified name,
		// so callers building ConfigInfo by hand set both.
		String modifiedFileName = configInfo.getModifiedFileName();
		Properties mergedProperties = new Properties();
		// Only modules merge a shared file; application and platform lookups read just their own
		// file.
		if (ConfigType.MODULE.equals(configType)) {
			// 模組讀取模組共用資源
			String key = KEY_SHARE + fileNameWithoutExtension;
			String content = getConfigFileString(configType, key, ConfigFileFormat.Properties);
			if (StringUtils.isNotBlank(content)) {
				Properties properties = new Properties();
				try {
					properties.load(new StringReader(content));
				} catch (IOException e) {
					log.error("parse remote properties error, error message=" + e.getMessage());
					return new Properties();
				}
				// Shared values go in first, so the putAll from the module's own file below
				// overrides them on duplicate keys. Example: share.messages has a=1 and
				// auth.messages has a=2, which gives a=2.
				mergedProperties.putAll(properties);
			} else {
				log.debug(TAG + CANT_FIND_FORM_REMOTE + key);
			}
		}

		// The string lookups set this to "module.file" for modules, "platform.file" for the
		// platform and the plain file name for the application.
		String key = modifiedFileName;
		String content = getConfigFileString(configType, key, ConfigFileFormat.Properties);
		if (StringUtils.isNotBlank(content)) {
			Properties properties = new Properties();
			try {
				properties.load(new StringReader(content));
			} catch (IOException e) {
				log.error(TAG + "parse remote properties error, error message=" + e.getMessage());
				return new Properties();
			}
			mergedProperties.putAll(properties);
		} else {
			log.debug(TAG + CANT_FIND_FORM_REMOTE + key);
		}

		return mergedProperties;
	}

	@Override
	public String getPlatformString(final String baseName, final String key, final Object... patternArguments) {
		final Locale locale = LocaleReader.getCurrentLocale();
		return this.getPlatformString(baseName, locale, key, patternArguments);
	}

	private String getPlatformString(String baseName, Locale locale, String key, final Object... patternArguments) {
		String fileNameWithoutExtension = baseName;
		if (locale != null && StringUtils.isNotBlank(locale.toString())) {
			fileNameWithoutExtension += "_" + locale;
		}

		ConfigInfo configInfo = new ConfigInfo();
		configInfo.setConfigType(ConfigType.PLATFORM);
		configInfo.setFileNameWithoutExtension(fileNameWithoutExtension);
		configInfo.setModifiedFileName("platform" + "." + fileNameWithoutExtension);

		Properties properties = this.getProperties(configInfo);
		if (properties.containsKey(key)) {
			String platformString = (String) properties.get(key);
			// An empty varargs array is non-null, so its length is checked as well.
			if (patternArguments != null && patternArguments.length > 0) {
				// An empty varargs array skips String.format, so a literal "%" in a value is
				// returned as is.
				platformString = String.format(platformString, patternArguments);
			}
			return platformString;
		}

		log.debug(TAG + CANT_FIND_FORM_REMOTE + key);

		// 嘗試降級查詢
		if (locale != null && StringUtils.isNotBlank(locale.toString())) {
			// Retries once with a null locale against the unsuffixed file; the null locale stops
			// further recursion, so a still-missing key gives null.
			return this.getPlatformString(baseName, null, key, patternArguments);
		}

		return null;
	}

	@Override
	public String getApplicationString(final String baseName, final String key, final Object... patternArguments) {
		final Locale locale = LocaleReader.getCurrentLocale();
		return this.getApplicationString(baseName, locale, key, patternArguments);
	}

	private String getApplicationString(String baseName, Locale locale, String key, final Object... patternArguments) {
		String fileNameWithoutExtension = baseName;
		if (locale != null && StringUtils.isNotBlank(locale.toString())) {
			fileNameWithoutExtension += "_" + locale;
		}

		ConfigInfo configInfo = new ConfigInfo();
		configInfo.setConfigType(ConfigType.APPLICATION);
		configInfo.setFileNameWithoutExtension(fileNameWithoutExtension);
		// Application messages use the plain file name for both names, so no prefix is applied.
		configInfo.setModifiedFileName(fileNameWithoutExtension);

		Properties properties = this.getProperties(configInfo);
		if (properties.containsKey(key)) {
			String applicationString = (String) properties.get(key);
			if (patternArguments != null && patternArguments.length > 0) {
				applicationString = String.format(applicationString, patternArguments);
			}
			return applicationString;
		}

		log.debug(TAG + CANT_FIND_FORM_REMOTE + key);

		// 嘗試降級查詢
		if (locale != null && StringUtils.isNotBlank(locale.toString())) {
			// Single fallback from "messages_<locale>" to "messages" for the application scope.
			return this.getApplicationString(baseName, null, key, patternArguments);
		}

		return null;
	}

	@Override
	public String getModuleString(final String moduleName, final String baseName, final String key,
			final Object... patternArguments) {
		final Locale locale = LocaleReader.getCurrentLocale();
		return this.getModuleString(moduleName, baseName, locale, key, patternArguments);
	}

	private String getModuleString(String moduleName, String baseName, Locale locale, String key,
			final Object... patternArguments) {
		String fileNameWithoutExtension = baseName;
		if (locale != null && StringUtils.isNotBlank(locale.toString())) {
			fileNameWithoutExtension += "_" + locale;
		}

		ConfigInfo configInfo = new ConfigInfo();
		configInfo.setConfigType(ConfigType.MODULE);
		configInfo.setFileNameWithoutExtension(fileNameWithoutExtension);
		configInfo.setModifiedFileName(moduleName + "." + fileNameWithoutExtension);

		Properties properties = this.getProperties(configInfo);
		if (properties.containsKey(key)) {
			String moduleString = (String) properties.get(key);
			if (patternArguments != null && patternArguments.length > 0) {
				moduleString = String.format(moduleString, patternArguments);
			}
			return moduleString;
		}

		log.debug(TAG + CANT_FIND_FORM_REMOTE + key);

		// 嘗試降級查詢
		if (locale != null && StringUtils.isNotBlank(locale.toString())) {
			// The fallback keeps the module name and drops only the locale suffix, so both the
			// shared and the module files are retried without the locale.
			return this.getModuleString(moduleName, baseName, null, key, patternArguments);
		}

		return null;
	}

	@Override
	public String getString(ClassLoader cl, String baseName, Locale locale, String key,
			final Object... patternArguments) {
		// The class loader picks the scope and must not be null: the platform loader maps to
		// platform strings, the application loader to application strings, and any other loader to
		// a module.
		DWApplicationClassLoader appClassLoader = DWApplicationClassLoader.getInstance();
		if (cl.equals(appClassLoader.getPlatformClassLoader())) {
			return this.getPlatformString(baseName, locale, key, patternArguments);
		} else if (cl.equals(appClassLoader)) {
			return this.getApplicationString(baseName, locale, key, patternArguments);
		} else {
			// The module name for the key prefix comes from the module's own class loader.
			String moduleName = DWModuleClassLoader.getModuleName(cl);
			return this.getModuleString(moduleName, baseName, locale, key, patternArguments);
		}
	}

	private String getXmlConfigFileString(ConfigType configType, String xmlNameWithoutExtension) {
		return getConfigFileString(configType, xmlNameWithoutExtension, ConfigFileFormat.XML);
	}

	private String getConfigFileString(ConfigType configType, String nameWithoutExtension,
			ConfigFileFormat configFileFormat) {
		// APPLICATION and MODULE use one service, so the module distinction exists only in the key
		// prefix. Any other type returns null, which callers' isBlank checks treat as not found.
		switch (configType) {
		case APPLICATION:
		case MODULE:
			ApplicationConfigFile applicationConfigFile = ApplicationConfigService.getConfigFile(nameWithoutExtension,
					configFileFormat);
			return applicationConfigFile.getContent();
		case PLATFORM:
			PlatformConfigFile platformConfigFile = PlatformConfigService.getConfigFile(nameWithoutExtension,
					configFileFormat);
			return platformConfigFile.getContent();
		default:
			break;
		}
		return null;
	}

}
