package com.drarenor.resource.simplified.utils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.i18n.LocaleContextHolder;

public class DWSimplifiedI18nPropertiesUtils {

	public static final String DEFAULT_BASE_NAME = "message";

	/**
	 * A properties-only Control, kept so that getCandidateLocales applies the standard
	 * ResourceBundle fallback order.
	 */
	private static ResourceBundle.Control rbc = ResourceBundle.Control
			.getControl(ResourceBundle.Control.FORMAT_PROPERTIES);

	/**
	 * get the default application base name (ignore layer setting if layer value
	 * is less than or equal with -1) return [application-layerName]message file
	 * base name. Java resource bundle default format is
	 * [baseName]_[language]_...
	 * 
	 * @param layerIndex layer index, -1 is default layer (standard layer)
	 * @return string
	 */
	public static String getApplicationDefaultBaseName(int layerIndex) {
		// For layer -1 this gives "message-application". For layer 0 with layers "L1" it gives
		// "message-application_L1".
		return getApplicationBaseName(layerIndex, DEFAULT_BASE_NAME);
	}

	/**
	 * get application base name
	 * 
	 * @param layerIndex
	 * @param baseNameBase
	 * @return string
	 */
	public static String getApplicationBaseName(int layerIndex, String baseNameBase) {
		return DWSimplifiedResourceUtils.getApplicationFileName(layerIndex, baseNameBase);
	}

	/**
	 * <pre>
	 * Get the specific application extension base name list
	 * This method will base on business extension setting to return override
	 * base name list (self base name, self base name, ..., general base name)
	 * </pre>
	 * 
	 * @param baseName base name
	 * @return list of base names, self base name is in the first and general is the latest
	 */
	public static List<String> getBaseNameOverrideList(String baseName) {
		// The list runs from the highest layer down: with layers "L1,L2" it is [_L1_L2, _L1]. This
		// throws before the layers are initialized.
		List<String> extensionLayerIdList = DWSimplifiedResourceUtils.getBusinessExtensionLayersIdOverrideList();

		// A mutable list is collected here, because the add below would fail on the unmodifiable
		// id list.
		List<String> allLayerBaseNameList = extensionLayerIdList.stream()
				.map(n -> baseName + n)
				.collect(Collectors.toList());

		// The plain base name goes last, so it is the final fallback. For "msg" with layers
		// "L1,L2" the result is [msg_L1_L2, msg_L1, msg].
		allLayerBaseNameList.add(baseName);

		return allLayerBaseNameList;
	}

	/**
	 * <pre>
	 * Get the specific group extension base name list
	 * This method will base on business extension setting to return override
	 * base name list (self base name, self base name, ..., general base name)
	 * </pre>
	 * 
	 * @param groupName     base name
	 * @param baseNameBase base name part
	 * @return list of base names, self base name is in the first and general is the latest
	 */
	public static List<String> getGroupBaseNameOverrideList(String groupName, String baseNameBase) {
		// The name is built at the standard layer, so the layer ids are appended only once, by
		// getBaseNameOverrideList.
		String groupStandardLayerBaseName = DWSimplifiedResourceUtils.getGroupFileName(groupName, DWSimplifiedResourceUtils.BUSINESS_LAYER_STANDARD, baseNameBase);
		return getBaseNameOverrideList(groupStandardLayerBaseName);
	}

	/**
	 * get the default application i18n file names using current user local (ignore layer setting if layer value is less than or equal with -1)
	 *
	 * @param layerIndex 				layer index, -1 is default layer (standard layer)
	 * @param withExtensionName         true is with extenstion default, false is without extension name
	 * @return	return all the i18n file names including all locales using current user. The basename format is ([application(layerName)])message [locale].
	 * 			The list is accord with Java resource bundle loading priority
	 */
	public static String[] getApplicationDefaultI18nFileNames(int layerIndex, boolean withExtensionName) {
		return getApplicationDefaultI18nFileNames(layerIndex, withExtensionName, null);
	}

	/**
	 * get the default application i18n file names (ignore layer setting if layer value is less than or equal with -1)
	 *
	 * @param layerIndex                layer index, -1 is default layer (standard layer)
	 * @param withExtensionName         true is with extenstion default, false is without extension name
	 * @param locale                    user locale, null is current user locale
	 * @return	return all the i18n file names including all locales depend on user locale. The basename format is ([application(layerName)])message [locale].
	 * 			The list is accord with Java resource bundle loading priority
	 */
	public static String[] getApplicationDefaultI18nFileNames(int layerIndex, boolean withExtensionName, Locale locale) {
		return getApplicationI18nFileNames(layerIndex, DEFAULT_BASE_NAME, withExtensionName, locale);
	}

	/**
	 * get the default application i18n file names using current user local
	 *
	 * @param layerIndex                layer index, -1 is default layer (standard layer)
	 * @param baseNameBase              base name base
	 * @param withExtensionName         true is with extenstion default, false is without extension name
	 * @return	return all the default i18n file names included all locale. The basename format is ([application(layerName)])[baseNameBase] [locale].
	 * 			The list is accord with Java resource bundle loading priority
	 */
	public static String[] getApplicationI18nFileNames(int layerIndex, String baseNameBase, boolean withExtensionName) {
		return getApplicationI18nFileNames(layerIndex, baseNameBase, withExtensionName, null);
	}

	/**
	 * get the i18n file names of the given base name for all candidate locales
	 *
	 * @param layerIndex				not used
	 * @param baseName					base name of the i18n files
	 * @param withExtensionName			true appends ".properties"
	 * @param locale					user locale, null is current user locale
	 * @return	file names in Java resource bundle loading priority
	 */
	public static String[] getI18nFileNames(int layerIndex, String baseName, boolean withExtensionName, Locale locale) {
		// get candidate locale string list
		Set<String> candidateLocaleStringList = getCandidateLocaleStringList(baseName, locale);

		// The empty candidate is the root locale. It gives the bare base name with no "_"
		// separator, e.g. "message", after "message_zh_TW" and "message_zh".
		return candidateLocaleStringList.stream()
				.map(localeString -> baseName + (localeString.isEmpty() ? "" : "_" + localeString) + (withExtensionName ? ".properties" : ""))
				.toArray(String[]::new);
	}

	/**
	 * get the application i18n file names using current user local
	 *
	 * @param layerIndex                layer index, -1 is default layer (standard layer)
	 * @param baseNameBase              base name base
	 * @param withExtensionName         true is with extenstion default, false is without extension name
	 * @param locale                    user locale, null is current user locale
	 * @return	return all the default i18n file names included all locale. The basename format is ([application(layerName)])[baseNameBase] [locale].
	 * 			The list is accord with Java resource bundle loading priority
	 */
	public static String[] getApplicationI18nFileNames(int layerIndex, String baseNameBase, boolean withExtensionName, Locale locale) {
		// get default application base name
		String baseName = getApplicationDefaultBaseName(layerIndex);
		// get candidate locale string list
		Set<String> candidateLocaleStringList = getCandidateLocaleStringList(baseName, locale);

		// Each name is "[baseNameBase]-application[layerId][_locale][.properties]". For example,
		// "message-application_zh_TW.properties" is produced for layer -1 with zh_TW.
		return candidateLocaleStringList.stream()
				.map(localeString -> DWSimplifiedResourceUtils.getApplicationFileName(layerIndex, baseNameBase, localeString.isEmpty() ? "" : "_" + localeString,
						withExtensionName ? "properties" : null))
				.toArray(String[]::new);
	}

	/**
	 * get platform default base name return (platform)message base name. Java
	 * resource bundle default format is [baseName]_[language]_...
	 * 
	 * @return string
	 */
	public static String getPlatformDefaultBaseName() {
		return DWSimplifiedResourceUtils.getPlatformFileName(DEFAULT_BASE_NAME);
	}

	/**
	 * get platform base name
	 * 
	 * @param baseNameBase
	 * @return string
	 */
	public static String getPlatformBaseName(String baseNameBase) {
		return DWSimplifiedResourceUtils.getPlatformFileName(baseNameBase);
	}

	/**
	 * get platform i18n strings using current user local
	 *
	 * @param withExtensionName    true is with extenstion default, false is
	 *                           without extension name
	 * @return	file name array, return all the file names including all locales
	 *         using current user. The basename format is (platform)message
	 *         [locale]. The list is accord with Java resource bundle loading
	 *         priority
	 */
	public static String[] getPlatformDefaultI18nFileNames(boolean withExtensionName) {
		return getPlatformDefaultI18nFileNames(withExtensionName, null);
	}

	/**
	 * get the default platform i18n file names
	 *
	 * @param withExtensionName	true is with extenstion default, false is without extension name
	 * @param locale			user locale, null is current user locale
	 * @return	file name array in Java resource bundle loading priority
	 */
	public static String[] getPlatformDefaultI18nFileNames(boolean withExtensionName, Locale locale) {
		return getPlatformI18nFileNames(DEFAULT_BASE_NAME, withExtensionName, locale);
	}

	/**
	 * get platform i18n file names using current user local
	 *
	 * @param baseNameBase     	based file name without local name
	 * @param withExtensionName true is with extenstion default, false is without
	 *                          extension name
	 * @return	file name array, return all the default i18n file names include all locales using current user. The basename format is (platform)[baseNameBase] [locale].
	 *         The list is accord with Java resource bundle loading priority
	 */
	public static String[] getPlatformI18nFileNames(String baseNameBase, boolean withExtensionName) {
		return getPlatformI18nFileNames(baseNameBase, withExtensionName, null);
	}

	/**
	 * get platform i18n file names
	 *
	 * @param baseNameBase     	based file name without local name
	 * @param withExtensionName true is with extenstion default, false is without
	 *                             extension name
	 * @param locale               user locale
	 * @return	file name array, return all the default i18n file names include all locales using current user. The basename format is (platform)[baseNameBase] [locale].
	 *         The list is accord with Java resource bundle loading priority
	 */
	public static String[] getPlatformI18nFileNames(String baseNameBase, boolean withExtensionName, Locale locale) {
		// get based name base on baseNameBase
		String baseName = getPlatformBaseName(baseNameBase);
		// get candidate locale string list
		Set<String> candidateLocaleStringList = getCandidateLocaleStringList(baseName, locale);

		// Names follow "[baseNameBase]-platform[_locale][.properties]", e.g. "message-platform_zh"
		// and then "message-platform".
		return candidateLocaleStringList.stream()
				.map(localeString -> DWSimplifiedResourceUtils.getPlatformFileName(baseNameBase, localeString.isEmpty() ? "" : "_" + localeString,
						withExtensionName ? "properties" : null))
				.toArray(String[]::new);
	}

	/**
	 * get group base name return [group-G_groupName(layerName)]baseNameBase file
	 * base name. Java resource bundle default format is
	 * [baseNameBase]_[language]_...
	 * 
	 * @param groupName 		group name
	 * @param baseNameBase     	based name without local name
	 * @param layerIndex 		business layer index
	 * @return string
	 */
	public static String getGroupBaseName(String groupName, String baseNameBase, int layerIndex) {
		return DWSimplifiedResourceUtils.getGroupFileName(groupName, layerIndex, baseNameBase);
	}

	/**
	 * get the default group base name return [group-G_groupName(layerName)]message
	 * base name. Java resource bundle default format is
	 * [baseName]_[language]_...
	 * 
	 * @param groupName 	group name
	 * @param layerIndex business layer index
	 * @return string
	 */
	public static String getGroupDefaultBaseName(String groupName, int layerIndex) {
		return DWSimplifiedResourceUtils.getGroupFileName(groupName, layerIndex, DEFAULT_BASE_NAME);
	}

	/**
	 * get the default group i18n file names using current user local (ignore layer setting if layer value is less than or equal with-1)
	 *
	 * @param groupName 		group name
	 * @param layerIndex    	business layer index
	 * @param withExtensionName true is with extenstion default, false is
	 *                          without extension name
	 * @return string array, return the default i18n file names including all locales using current user. Return the default i18n file names include all locales using current user.
	 * 			The basename format is ([group-G_groupName])message [locale].
	 * 			The list is accord with Java resource bundle loading priority
	 */
	public static String[] getGroupDefaultI18nFileNames(String groupName, int layerIndex, boolean withExtensionName) {
		return getGroupDefaultI18nFileNames(groupName, layerIndex, withExtensionName, null);
	}

	/**
	 * get the default group i18n file names using current user local (ignore layer setting if layer value is less than or equal with-1)
	 *
	 * @param groupName 		group name
	 * @param layerIndex    	business layer index
	 * @param withExtensionName true is with extenstion default, false is
	 *                          without extension name
	 * @param locale 			user locale
	 * @return string array, return the default i18n file names including all locales using current user. Return the default i18n file names include all locales using current user.
	 * 			The basename format is ([group-G_groupName])message [locale].
	 * 			The list is accord with Java resource bundle loading priority
	 */
	public static String[] getGroupDefaultI18nFileNames(String groupName, int layerIndex, boolean withExtensionName, Locale locale) {
		return getGroupI18nFileNames(groupName, DEFAULT_BASE_NAME, layerIndex, withExtensionName, locale);
	}

	/**
	 * get group i18n file names in the specific locale using current user local
	 *
	 * @param groupName         group name
	 * @param baseNameBase      based i18n file name without locale
	 * @param layerIndex        business layer index
	 * @param withExtensionName true is with extenstion default, false is without
	 *                          extension name
	 * @return	file name array, return all the default i18n file names include all locales using current user. The basename format is ([group-G_groupName])[filenameBase] [locale].
	 * 			The list is accord with Java resource bundle loading priority
	 */
	public static String[] getGroupI18nFileNames(String groupName,
			String baseNameBase, int layerIndex, boolean withExtensionName) {
		return getGroupI18nFileNames(groupName, baseNameBase, layerIndex, withExtensionName, null);
	}

	/**
	 * get group i18n file names in the specific locale
	 *
	 * @param groupName         group name
	 * @param baseNameBase      based file name without local name
	 * @param layerIndex        business layer index
	 * @param withExtensionName true is with extenstion default, false is without
	 *                          extension name
	 * @param locale            user locale, null is current user locale
	 * @return	file name array, return all the default i18n file names include all locales depend on user locale. The basename format is ([group-G_groupName])[baseNameBase] [locale].
	 * 			The list is accord with Java resource bundle loading priority
	 */
	public static String[] getGroupI18nFileNames(String groupName,
			String baseNameBase, int layerIndex, boolean withExtensionName, Locale locale) {
		// get based name base on baseNameBase
		String groupBaseName = getGroupBaseName(groupName, baseNameBase, layerIndex);
		// get candidate locate string list
		Set<String> candidateLocaleStringList = getCandidateLocaleStringList(groupBaseName, locale);

		// Names follow "[baseNameBase]-G_[group][layerId][_locale][.properties]". An empty group
		// name throws IllegalArgumentException.
		return candidateLocaleStringList.stream()
				.map(localeString -> DWSimplifiedResourceUtils.getGroupFileName(groupName, layerIndex, baseNameBase, localeString.isEmpty() ? "" : "_" + localeString,
						withExtensionName ? "properties" : null))
				.toArray(String[]::new);
	}

	/**
	 * get candidate locale string list
	 *
	 * @param baseName
	 * @param locale
	 * @return				set of candidate locate string list
	 */
	public static Set<String> getCandidateLocaleStringList(String baseName, Locale locale) {
		// A null locale falls back to Spring's thread-bound locale. That locale is itself the
		// system default when nothing has been set.
		if (locale == null) locale = LocaleContextHolder.getLocale();
		List<Locale> localeList = rbc.getCandidateLocales(baseName, locale);
		// Candidates that carry a script or a variant are dropped, leaving only language/country
		// forms. The LinkedHashSet keeps the fallback order and removes the duplicates this
		// filtering can create. The root locale survives as "".
		Set<String> candidateSet = localeList.stream()
				.filter(l -> l.getScript().length() == 0 && l.getVariant().length() == 0)
				.map(Locale::toString)
				.collect(Collectors.toCollection(LinkedHashSet::new));
		return candidateSet;
	}

}
