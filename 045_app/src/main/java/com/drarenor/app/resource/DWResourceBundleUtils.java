package com.drarenor.app.resource;

import com.drarenor.app.adapter.ResourceBundleAdapter;
import com.drarenor.app.common.config.ConfigPool;
import com.drarenor.app.module.spring.SpringContextUtils;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Create to get DrareNor standard based message string.
 */
public class DWResourceBundleUtils {

	private static Log _log = LogFactory.getLog(DWResourceBundleUtils.class);

	/**
	 * custom parameter constants
	 */
	public static final String KEY_LOCALE = "locale";
	public static final String DIGI_KEY_LOCALE = "digi-locale";

	/**
	 * @param cl
	 * @param baseName
	 * @param key
	 * @param patternArguments
	 * @return resource string in current Locale.
	 */
	public static String getString(ClassLoader cl, String baseName, String key, Object... patternArguments) {
		return DWResourceBundleUtils.getString(cl, baseName, DWResourceBundleUtils.getCurrentLocale(), key, patternArguments);
	}

	/**
	 * Get message from default DrareNor config properties.
	 * 
	 * @param cl
	 * @param baseName
	 * @param locale
	 * @param key
	 * @param patternArguments
	 * @return resource string in this Locale.
	 */
	public static String getString(ClassLoader cl, String baseName, Locale locale, String key, Object... patternArguments) {
		String result = ConfigPool.getInstance().getString(cl, baseName, locale, key, patternArguments);
		return result;
	}
	
	public static String getNotFoundString(String baseName, String key) {
		return String.format("baseName[%s], key[%s] not found!", baseName, key);
	}

	@Deprecated
	public static String getResourceBundle(ClassLoader cl, String baseName, Locale locale, String key, String defaultValue,
			Object... patternArguments) {
		/*
		 * Get resource
		 */
		ResourceBundle rb = null;
		String result = null;
		try {
			// The bundle is resolved with the given class loader, so the same baseName can give
			// different bundles for application and platform loaders.
			rb = ResourceBundle.getBundle(baseName, locale, cl);
			if (rb != null) {
				result = rb.getString(key);
			}
		}
		/*
		 * We do not throw MissingResourceException. Just assign the default value.
		 */
		catch (MissingResourceException exception) {
			// A missing bundle or key is only logged at debug level and then falls through to the
			// adapter and default handling.
			_log.debug(DWResourceBundleUtils.class.getName() + " resource bundle " + baseName + ", key " + key + " not found");
		}

		/*
		 * try from resourceBundleAdapter
		 */
		if (result == null) {
			ResourceBundleAdapter resourceBundleAdapter = null;
			try {
				// Any failure to obtain the bean, including a missing bean, leaves the adapter
				// null and skips this step.
				resourceBundleAdapter = (ResourceBundleAdapter) SpringContextUtils.getBean("resourceBundleAdapter");
			} catch (Exception e) {

			}

			if (resourceBundleAdapter != null) {
				result = resourceBundleAdapter.getMessage(key, patternArguments, locale);
			}
		}

		if (result == null) {
			if (defaultValue != null) {
				/*
				 * if value not found, just assign the default value.
				 */
				result = defaultValue;
			} else {
				// Pattern arguments are cleared here so the not-found text is never passed through
				// String.format with caller arguments.
				result = String.format("baseName[%s], key[%s] not found!", baseName, key);
				patternArguments = null;
			}
		}

		// Formatting uses String.format, so found values and default values need %s-style
		// placeholders, not MessageFormat {0}; a null-valued argument array also skips formatting.
		if (patternArguments != null) {
			result = String.format(result, patternArguments);
		}

		return result;
	}

	@Deprecated
	public static String getResourceBundle(ClassLoader cl, String baseName, String key, String defaultValue,
			Object... patternArguments) {
		Locale l = getCurrentLocale();

		return getResourceBundle(cl, baseName, l, key, defaultValue, patternArguments);
	}

	/**
	 * @return locale of the current thread's locale context.
	 */
	public static Locale getCurrentLocale() {
		return LocaleContextHolder.getLocale();
	}

	/**
	 * <pre>
	 * Get Locale object from a locale string.
	 * Example of a locale string: zh_CN
	 * </pre>
	 * 
	 * @param localeString
	 * @return default Locale if localeString is null/empty
	 */
	public static Locale getLocale(String localeString) {
		// With null or "" the JVM default locale is returned, not the request locale.
		if (localeString == null || localeString.isEmpty()) {
			return Locale.getDefault();
		}
		// Only "_" is treated as a separator, so "zh_CN" gives language zh and country CN, a tag
		// like "zh-CN" becomes the language "zh-CN" with no country, and any third part is
		// dropped.
		String[] parts = localeString.split("_");
		String lang = parts[0];
		String country = "";
		if (parts.length > 1) {
			country = parts[1];
		}
		Locale locale = new Locale(lang, country);
		return locale;
	}
}
