package com.drarenor.app.resource;

import com.drarenor.app.common.DWApplicationClassLoader;
import com.drarenor.app.common.config.ConfigPool;

/**
 * Entry point of client application to get DrareNor standard based message
 * string.
 */
public class DWApplicationResourceBundleUtils {

	/**
	 * Get message from:<br>
	 * 1) Client application first.<br>
	 * 2) DrareNor platform second.<br>
	 * 3) A not-found message if neither one of them.
	 * 
	 * @param baseName
	 * @param key
	 * @param patternArguments
	 * @return resource string in current Locale.
	 */
	public static String getString(String baseName, String key, Object... patternArguments)  {
		// Passes true, so this overload never returns null and falls back to the "baseName[...],
		// key[...] not found!" text.
		return DWApplicationResourceBundleUtils.getStringWithDefaultMessage(true, baseName, key, null, patternArguments);
	}

	/**
	 * Get message from client application first, DrareNor platform second.
	 * 
	 * @param generateNotFoudMessage
	 *            if true, returns message format "baseName[%s], key[%s] not
	 *            found!", else returns null in which case message could not
	 *            be found and no default message is given.
	 * @param baseName
	 * @param code
	 * @param defaultMessage
	 * @param args
	 * @return
	 */
	public static String getStringWithDefaultMessage(boolean generateNotFoudMessage, String baseName, String code,
			String defaultMessage, Object[] args) {
		// Application messages are looked up before platform ones, so an application key with the
		// same name shadows the platform entry.
		String result = ConfigPool.getInstance().getApplicationString(baseName, code, args);
		if (result == null) {
			result = getPlatformString(baseName, code, args);
		}
		// A non-null defaultMessage takes priority over the generated not-found text, and when
		// both are absent the result stays null.
		if (result == null) {
			if (defaultMessage != null) {
				result = defaultMessage;
			} else if (generateNotFoudMessage) {
				result = DWResourceBundleUtils.getNotFoundString(baseName, code);
			}
		}
		return result;
	}

	/**
	 * @param baseName
	 * @param key
	 * @param patternArguments
	 * @return resource string in current Locale.
	 */
	public static String getPlatformString(String baseName, String key, Object... patternArguments) {
		return ConfigPool.getInstance().getPlatformString(baseName, key, patternArguments);
	}

	@Deprecated
	public static String getResourceBundle(String baseName, String key, String defaultValue, Object... patternArguments) {
		/*
		 * get message from client application first, if can't find, use DrareNor's
		 */
		String result = null;
		ClassLoader cl = DWApplicationClassLoader.getInstance();
		// This sentinel lets a miss in the application loader be told apart from a real value, so
		// defaultValue is applied only after the platform lookup has also failed.
		String notFoundMark = "$arbNotFound$";
		result = DWResourceBundleUtils.getResourceBundle(cl, baseName, key, notFoundMark, patternArguments);
		// A stored value equal to the sentinel is also treated as missing and falls through to the
		// platform lookup.
		if (notFoundMark.equals(result)) {
			result = getPlatformResourceBundle(baseName, key, defaultValue, patternArguments);
		}
		return result;
	}

	@Deprecated
	public static String getPlatformResourceBundle(String baseName, String key, String defaultValue,
			Object... patternArguments) {
		// Platform bundles are read through the platform class loader, not the application loader.
		ClassLoader cl = DWApplicationClassLoader.getInstance().getPlatformClassLoader();
		return DWResourceBundleUtils.getResourceBundle(cl, baseName, key, defaultValue, patternArguments);
	}

}
