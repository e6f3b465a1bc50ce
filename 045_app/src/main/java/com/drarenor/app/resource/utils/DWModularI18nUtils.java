/*
 * Builds the candidate properties file paths for one i18n base name inside a lang folder chosen
 * for the platform, a layer, or a module within a layer. The public methods only pick the folder
 * through DWPathUtils and then share getFileNames, which returns the country-specific,
 * language-only and bare file names in that order.
 */
package com.drarenor.app.resource.utils;

import com.drarenor.app.common.DWPathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * 模块化(文件夹)布局下多语系资源档的路径: 各层的 lang 文件夹中 {@code <baseName>[_语言[_国家]].properties},
 * 依最具体者在前排列(前者覆盖后者). 层索引: 1 = 客制层, 0 = 行业层, -1 = 应用层.
 */
public final class DWModularI18nUtils {

	public static final int LAYER_CUSTOMIZATION = 1;
	public static final int LAYER_INDUSTRY = 0;
	public static final int LAYER_APPLICATION = -1;

	private DWModularI18nUtils() {
	}

	/**
	 * @param locale 语系; null 为目前线程的语系
	 */
	public static String[] getPlatformI18nFileNames(String baseName, Locale locale) {
		return getFileNames(DWPathUtils.getPlatformLangPath(), baseName, locale);
	}

	public static String[] getApplicationI18nFileNames(int layerIndex, String baseName, Locale locale) {
		// Any index other than 1 or 0 falls through to the application lang path, so -1 is never
		// tested directly; an index of 5 also gives the application folder.
		String langPath = (layerIndex == LAYER_CUSTOMIZATION) ? DWPathUtils.getCustomizationLangPath()
				: (layerIndex == LAYER_INDUSTRY) ? DWPathUtils.getIndustryLangPath() : DWPathUtils.getApplicationLangPath();
		return getFileNames(langPath, baseName, locale);
	}

	public static String[] getModuleI18nFileNames(String moduleName, int layerIndex, String baseName, Locale locale) {
		String langPath = (layerIndex == LAYER_CUSTOMIZATION) ? DWPathUtils.getCustomizationModuleLangPath(moduleName)
				: (layerIndex == LAYER_INDUSTRY) ? DWPathUtils.getIndustryModuleLangPath(moduleName)
						: DWPathUtils.getApplicationModuleLangPath(moduleName);
		return getFileNames(langPath, baseName, locale);
	}

	private static String[] getFileNames(String langPath, String baseName, Locale locale) {
		// A null locale is replaced by the locale bound to the current thread through Spring's
		// LocaleContextHolder.
		Locale realLocale = (locale == null) ? LocaleContextHolder.getLocale() : locale;
		List<String> fileNames = new ArrayList<>();
		// With locale zh_TW and base messages the result is messages_zh_TW.properties,
		// messages_zh.properties, messages.properties; a locale without a country skips the first
		// entry.
		if (!realLocale.getCountry().isEmpty()) {
			fileNames.add(langPath + File.separator + baseName + "_" + realLocale.getLanguage() + "_" + realLocale.getCountry() + ".properties");
		}
		if (!realLocale.getLanguage().isEmpty()) {
			fileNames.add(langPath + File.separator + baseName + "_" + realLocale.getLanguage() + ".properties");
		}
		// The bare file is always appended, so the array is never empty, even for a locale with
		// neither language nor country.
		fileNames.add(langPath + File.separator + baseName + ".properties");
		return fileNames.toArray(new String[0]);
	}
}
