/*
 * Static lookup of coded messages: both public lookups go through findMessage, which tries each
 * source in turn under the current locale and stops at the first non-null text. setMessageSource
 * stores the message source in a static field shared by all callers.
 */
package com.drarenor.app.resource;

import com.drarenor.app.common.config.ConfigPool;
import com.drarenor.app.container.exceptions.DWRuntimeException;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * 平台与应用的代码化讯息(例如错误代码 11003). 讯息依序取自: 应用的 MessageSource(已设置时)、
 * ConfigPool 的应用层与平台层多语系资源(已就绪时)、类路径上的资源包 dwmessage. 讯息以 String.format 代入参数.
 */
public final class DWApplicationMessageResourceBundleUtils {

	public static final String BASE_NAME = "dwmessage";

	private static MessageSource messageSource;

	private DWApplicationMessageResourceBundleUtils() {
	}

	public static void setMessageSource(MessageSource applicationMessageSource) {
		messageSource = applicationMessageSource;
	}

	/**
	 * @return 代码对应的讯息; 找不到时回传 "baseName[dwmessage], key[代码] not found!"
	 */
	public static String getString(String code, Object... args) {
		return getApplicationResourceBundle(code, DWResourceBundleUtils.getNotFoundString(BASE_NAME, code), args);
	}

	/**
	 * @return 代码对应的讯息; 找不到时以 defaultMessage 代入参数
	 */
	public static String getApplicationResourceBundle(String code, String defaultMessage, Object... args) {
		String message = findMessage(code);
		if (message == null) {
			message = defaultMessage;
		}
		// Without arguments the text is returned unchanged, so a literal % is left alone; with
		// arguments String.format applies, so "code %s failed" with 11003 gives "code 11003
		// failed".
		if (message == null || args == null || args.length == 0) {
			return message;
		}
		return String.format(message, args);
	}

	private static String findMessage(String code) {
		Locale locale = LocaleContextHolder.getLocale();
		// Passing null as the default message lets the message source return null for an unknown
		// code instead of a fallback text, so the lookup moves on to the next source.
		String message = (messageSource == null) ? null : messageSource.getMessage(code, null, null, locale);
		if (message == null) {
			try {
				message = ConfigPool.getInstance().getApplicationString(BASE_NAME, code, (Object[]) null);
			} catch (DWRuntimeException poolNotReady) {
				message = null;
			}
		}
		if (message == null) {
			try {
				// The bundle is loaded with this class's class loader; a missing bundle and a
				// missing key both raise MissingResourceException and yield null.
				message = ResourceBundle.getBundle(BASE_NAME, locale, DWApplicationMessageResourceBundleUtils.class.getClassLoader()).getString(code);
			} catch (MissingResourceException notFound) {
				message = null;
			}
		}
		return message;
	}
}
