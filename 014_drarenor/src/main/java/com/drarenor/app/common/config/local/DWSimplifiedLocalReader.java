/*
 * Serves text resources, properties and i18n messages from the classpath by turning each request
 * into one or more candidate names through the simplified-resource helpers and trying them in
 * priority order. Text lookups by plain name use the public loadContent, while lookups by resource
 * info use getResourceAsStream, which adds a leading-separator retry and a modular-mapping
 * fallback. i18n lookups merge several layers through loadI18nProperties, and its results, like
 * those of getProperties, are stored in static maps shared by every instance and never evicted, so
 * later calls with the same key reuse the first result. getMessageFromProperties then picks one
 * key and applies String.format.
 */
package com.drarenor.app.common.config.local;

import com.drarenor.app.common.DWPathUtils;
import com.drarenor.app.common.config.Extension;
import com.drarenor.app.common.config.reader.BaseReader;
import com.drarenor.resource.simplified.DWSimplifiedResourceInfo;
import com.drarenor.resource.simplified.DWSimplifiedResourceManager;
import com.drarenor.resource.simplified.utils.DWSimplifiedI18nPropertiesUtils;
import com.drarenor.resource.simplified.utils.DWSimplifiedResourceUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Function;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.util.FileCopyUtils;

/**
 * LocalReader
 * 1.用于读取内部classpath资源
 * 2.支援读取模块、平台级、应用级配置
 */
public class DWSimplifiedLocalReader implements BaseReader {

    /**
     * Prefix for the error messages logged by both loadContent methods.
     */
    private static final String TAG = "[DWSimplifiedLocalReader] ";

    private static Log _log = LogFactory.getLog(DWSimplifiedLocalReader.class);

    /**
     * 缓存简化资源名称对应的配置文件(properties)内容。
     */
    private static Map<String, Properties> configFileCaches = new HashMap<>();

    /**
     * 此变量用于I18N资源命名简化后管理，缓存I18N内容
     */
    private static Map<String, Properties> i18nFileCaches = new HashMap<>();

    /**
     * 读取log4j2.xml
     *
     * @return log4j2 的内容
     */
    @Override
    public String getLog4j2Xml() {
        // Read by plain name through this class's loader, so a missing log4j2.xml yields null
        // rather than an exception.
        return loadContent("log4j2.xml");
    }


    /**
     *
     * 指定模块平台层的引用的Bean所在的XML文件名称，请不用带后缀，因为内部会做处理
     *
     * @param module
     * @param xmlNameWithoutExtension
     * @return XML内容，读取失败则返回null
     */
    @Override
    public String getPlatformModuleSpringXml(String module, String xmlNameWithoutExtension) {
        // Only the standard business layer is tried, with no override list, so extension layers
        // cannot replace this XML.
        String resourceName = DWSimplifiedResourceUtils.getGroupFileName(module, DWSimplifiedResourceUtils.BUSINESS_LAYER_STANDARD, xmlNameWithoutExtension, null, "xml");
        return loadContent(resourceName);
    }

    /**
     *
     * 指定模块的引用的Bean所在的XML文件名称，请不用带后缀，因为内部会做处理
     *
     * @param module
     * @param xmlNameWithoutExtension
     * @return XML内容，读取失败则返回null
     */
    @Override
    public String getModuleSpringXml(String module, String xmlNameWithoutExtension) {
        // The manager supplies candidates in priority order; the private loadContent returns the
        // first one that loads and also gets the fallbacks of getResourceAsStream.
        List<DWSimplifiedResourceInfo> resourceInfoList = DWSimplifiedResourceManager.createDefaultSpringXMLMappingInfoOverrideList(module, xmlNameWithoutExtension);
        return loadContent(module, xmlNameWithoutExtension, resourceInfoList);
    }

    /**
     * 指定应用层XML，请不用带后缀，因为内部会做处理
     * @param xmlNameWithoutExtension
     * @return XML内容，读取失败则返回null
     */
    @Override
    public String getApplicationSpringXml(String xmlNameWithoutExtension) {
        // 依图层覆盖权重读取
        String content = null;
        // Candidates are tried in list order and the first readable one is returned, so the list's
        // order decides which layer overrides which.
        List<String> resourceNameOverrideList = DWSimplifiedResourceUtils.getApplicationFileNameOverrideList(xmlNameWithoutExtension, null, "xml");

        for (String layerResourceName : resourceNameOverrideList) {
            // 读取资源
            content = loadContent(layerResourceName);
            // 如果有加载到后直接回传
            if (content != null) {
                return content;
            }
        }

        // Reached only when no candidate loaded, so this is null.
        return content;
    }

    /**
     * 指定平台层XML，请不用带后缀，因为内部会做处理
     * @param xmlNameWithoutExtension
     * @return XML内容，读取失败则返回null
     */
    @Override
    public String getPlatformSpringXml(String xmlNameWithoutExtension) {
        String resourceName = DWSimplifiedResourceUtils.getPlatformFileName(xmlNameWithoutExtension, "xml");
        return loadContent(resourceName);
    }

    @Override
    public String getModuleResource(String module, String nameWithoutExtension, Extension extension) {
        String content = null;

        // Same first-found search as getApplicationSpringXml over the module's group file names; a
        // null extension throws NullPointerException here.
        List<String> resourceNameOverrideList = DWSimplifiedResourceUtils.getGroupFileNameOverrideList(module, nameWithoutExtension, null, extension.getValue());
        // 依图层覆盖权重读取
        for (String layerResourceName : resourceNameOverrideList) {
            // 读取资源
            content = loadContent(layerResourceName);
            // 如果有加载到后直接回传
            if (content != null) {
                return content;
            }
        }

        // Reached only when no candidate loaded, so this is null.
        return content;
    }

    /**
     * 读取应用标准层的内部资源
     *
     * @param nameWithoutExtension 资源名称，不包含后缀名和路径的名字,命名规范详见 {@link DWSimplifiedResourceUtils#getFileName(java.lang.String, java.lang.String, java.lang.String, java.lang.String)}
     * @param extension            扩展名
     * @return 文本内容，读取失败则返回null
     */
    @Override
    public String getApplicationResource(String nameWithoutExtension, Extension extension) {
        // application 基础资源
        String resourceName = DWSimplifiedResourceUtils.getApplicationFileName(DWSimplifiedResourceUtils.BUSINESS_LAYER_STANDARD, nameWithoutExtension, null, extension.getValue());
        // 读取资源
        return loadContent(resourceName);
    }

    @Override
    public String getPlatformResource(String nameWithoutExtension, Extension extension) {
        // Platform resources have a single name with no layer override.
        String resourceName = DWSimplifiedResourceUtils.getPlatformFileName(nameWithoutExtension, null, extension.getValue());
        return loadContent(resourceName);
    }

    public String getResource(String resourceBaseName, Extension resourceExtension) {
        // getFileName gets null in its first and third positions, giving one fixed name; no
        // override list is consulted.
        String resourceName = DWSimplifiedResourceUtils.getFileName(null, resourceBaseName, null, resourceExtension.getValue());
        return loadContent(resourceName);
    }

    /**
     * 读取本地配置，仅可以读取classpath资源，读取结果会被缓存。
     *
     * @param path                           文件路径，需以"classpath:"开头
     * @param propertiesNameWithoutExtension 文件名称，无需带.properties
     * @return Properties
     */
    public Properties getProperties(String path, String propertiesNameWithoutExtension) {
        // 组成完整路径
        String fullResourceName;
        // With a null path the name alone must carry the "classpath:" prefix or the check below
        // throws; e.g. path "classpath:conf" and name "app" give "classpath:conf" + File.separator
        // + "app.properties".
        if (path == null) {
            fullResourceName = "";
        } else {
            fullResourceName = path + File.separator;
        }
        fullResourceName = fullResourceName + propertiesNameWithoutExtension + ".properties";

        if (!fullResourceName.toLowerCase().startsWith("classpath:")) {
            throw new UnsupportedOperationException("DWSimplifiedPropertiesUtils can only read classpath: resource!");
        }
        Properties properties = new Properties();

        // The resolver returns null for an invalid industry layer; that case returns an empty
        // Properties that is not cached, so it is resolved again on every call.
        DWSimplifiedResourceInfo resourceInfo = simplifiedResourceNameResolve(fullResourceName);
        if (resourceInfo == null) {
            return properties;
        }
        String conversionResourceName = resourceInfo.getSimplifiedResourceName();

        // Keyed by the simplified name, so full names that resolve alike share one entry; the
        // cached object itself is returned, so a caller's changes are seen by later callers.
        if (configFileCaches.containsKey(conversionResourceName)) {
            return configFileCaches.get(conversionResourceName);
        }

        if (conversionResourceName == null) {
            return properties;
        }

        // Reads a resource from the load package.
        InputStream inputStream = getResourceAsStream(DWSimplifiedResourceInfo.class.getClassLoader(), resourceInfo);
        // A missing resource is still cached as an empty Properties, so later calls do not look
        // for it again.
        if (inputStream != null) {
            try {
                properties.load(inputStream);
                inputStream.close();
            } catch (IOException e) {
                // After a failed load the keys read before the failure are still cached and
                // returned.
                _log.error(String.format("DWSimplifiedPropertiesUtils getProperties(resourceName=%s) failed!", fullResourceName), e);
            }
        }
        configFileCaches.put(conversionResourceName, properties);
        return properties;
    }

    /**
     * 读取 I18N 资源并合并
     *
     * @param cl                           class loader
     * @param baseName                     baseName of resource bundle
     * @param locale                       locale
     * @param i18nResourceInfoProvider     provides the resource infos for the given locale
     * @return merged properties for the given locale
     */
    private Properties loadI18nProperties(ClassLoader cl,
                                          String baseName,
                                          Locale locale,
                                          Function<Locale, List<DWSimplifiedResourceInfo>> i18nResourceInfoProvider) {

        // 组成内部缓存key
        String cachedKeyPrefix = "";
        // A null loader is swapped for the default one before the key is built, so null and the
        // default loader share cache entries.
        if (cl == null) {
            cl = DWSimplifiedResourceUtils.class.getClassLoader();
        }
        if (cl != DWSimplifiedResourceUtils.class.getClassLoader()) {
            // Any other loader adds its hashCode as a prefix so the same base name and locale
            // loaded through different loaders are cached apart.
            cachedKeyPrefix = "[" + cl.hashCode() + "]";
        }
        // Key form is "(locale)baseName", e.g. "(en_US)messages"; a null locale is keyed by the
        // current LocaleContextHolder locale, while the provider below still receives null.
        String cachedKey = String.format("%s(%s)%s", cachedKeyPrefix, locale == null ? LocaleContextHolder.getLocale() : locale, baseName);

        if (i18nFileCaches.containsKey(cachedKey)) {
            return i18nFileCaches.get(cachedKey);
        }

        List<DWSimplifiedResourceInfo> resourceInfoList = i18nResourceInfoProvider.apply(locale);

        Properties mergedProperties = new Properties();
        // Walking from last to first lets earlier entries overwrite later ones: with [a, b], b is
        // loaded first and a replaces its shared keys, so index 0 has top priority; missing
        // resources add nothing.
        for (int j = resourceInfoList.size() - 1; j >= 0; j--) {
            DWSimplifiedResourceInfo i18nResourceInfo = resourceInfoList.get(j);

            Properties properties = new Properties();
            InputStream inputStream = getResourceAsStream(cl, i18nResourceInfo);
            if (inputStream != null) {
                try {
                    properties.load(inputStream);
                    inputStream.close();
                } catch (IOException e) {
                    _log.error(String.format("DWSimplifiedPropertiesUtils getProperties(resourceName=%s) failed!", i18nResourceInfo.getSimplifiedResourceName()), e);
                }
            }
            mergedProperties.putAll(properties);
        }
        // Cached even when every resource was missing, so the empty result is reused.
        i18nFileCaches.put(cachedKey, mergedProperties);

        return mergedProperties;
    }

    @Override
    public String getPlatformString(String baseName, String key, Object... patternArguments) {
        String realBaseName = DWSimplifiedI18nPropertiesUtils.getPlatformBaseName(baseName);
        // The original baseName is passed, because getPlatformI18nProperties derives the platform
        // base name itself; realBaseName only labels the debug log.
        Properties platformProperties = getPlatformI18nProperties(baseName, null);

        return getMessageFromProperties(realBaseName, platformProperties, true, key, patternArguments);
    }

    @Override
    public String getApplicationString(String baseName, String key, Object... patternArguments) {
        String applicationBaseName = DWSimplifiedI18nPropertiesUtils.getApplicationBaseName(DWSimplifiedResourceUtils.BUSINESS_LAYER_STANDARD, baseName);

        // These properties already contain the platform layer merged beneath the application
        // layers.
        Properties applicationProperties = getApplicationI18nProperties(baseName, null);

        // No debug log when the key is missing here, since the platform lookup below still
        // follows.
        String message = getMessageFromProperties(applicationBaseName, applicationProperties, false, key, patternArguments);

        // 若未找到就从平台层找找看
        if (message == null) {
            Properties platformProperties = getPlatformI18nProperties(baseName, null);
            // The fallback logs a missing key at debug level, labelled with the application base
            // name.
            message = getMessageFromProperties(applicationBaseName, platformProperties, true, key, patternArguments);
        }

        return message;
    }

    @Override
    public String getModuleString(String moduleName, String baseName, String key, Object... patternArguments) {
        String groupBaseName = DWSimplifiedI18nPropertiesUtils.getGroupBaseName(moduleName, baseName, DWSimplifiedResourceUtils.BUSINESS_LAYER_STANDARD);
        // Only the module's group layers are searched, with no platform fallback, so a missing key
        // returns null.
        Properties groupProperties = getModuleI18nProperties(moduleName, baseName, null);

        String message = getMessageFromProperties(groupBaseName, groupProperties, true, key, patternArguments);

        return message;
    }

    @Override
    public String getString(ClassLoader cl, String baseName, Locale locale, String key, Object... patternArguments) {
        Properties mergedProperties = new Properties();

        DWSimplifiedI18nPropertiesUtils.getBaseNameOverrideList(baseName);

        // 依图层覆盖权重读取
        List<String> extensionBaseNameList = DWSimplifiedI18nPropertiesUtils.getBaseNameOverrideList(baseName);
        int maxLayerIndex = extensionBaseNameList.size() - 1;

        for (int i = extensionBaseNameList.size() - 1; i >= 0; i--) {
            // Layer index runs from -1 upward as i runs down: with three names, i=2 gives -1, i=1
            // gives 0, i=0 gives 1; later putAll calls win, so the name at index 0 overrides the
            // rest.
            int layerIndex = maxLayerIndex - i - 1;
            String cachedKey = extensionBaseNameList.get(i);

            // layerIndex is declared inside the loop so each lambda captures its own effectively
            // final value; cl selects both the loader and the cache key prefix.
            Properties layerProperties = this.loadI18nProperties(cl, cachedKey, locale, (processedLocale) -> DWSimplifiedResourceManager.createI18nMappingInfo(layerIndex, baseName, processedLocale));
            mergedProperties.putAll(layerProperties);
        }

        return getMessageFromProperties(baseName, mergedProperties, true, key, patternArguments);
    }

    /**
     * 以UTF-8读取classpath内部资源的文本内容
     *
     * @param resourceName 资源名称
     * @return 文本内容，读取失败则返回null
     */
    public String loadContent(String resourceName) {
        ClassLoader classLoader = DWSimplifiedLocalReader.class.getClassLoader();
        // try-with-resources closes the stream on every path; a missing resource gives a null
        // stream and the method returns null.
        try (InputStream is = classLoader.getResourceAsStream(resourceName)) {
            if (is != null) {
                try (Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                    // Closing the reader also closes the underlying stream.
                    return FileCopyUtils.copyToString(reader);
                }
            }
        } catch (IOException e) {
            // Read failures are logged and turned into null, so callers only check for null.
            _log.error(TAG + "LocalReader loadFileContent failed! resource name = " + resourceName, e);
        }
        return null;
    }

    private String loadContent(String groupName, String resourceName, List<DWSimplifiedResourceInfo> resourceInfoList) {
        String content = null;

        ClassLoader classLoader = DWSimplifiedLocalReader.class.getClassLoader();
        try {
            // Candidates are tried in list order; the first that opens and gives non-null content
            // ends the search.
            for (DWSimplifiedResourceInfo resourceInfo : resourceInfoList) {
                InputStream inputStream = getResourceAsStream(classLoader, resourceInfo);
                if(inputStream != null) {
                    try (Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
                        content = FileCopyUtils.copyToString(reader);

                        if (content != null) {
                            // Leaving the try-with-resources block closes the reader and with it
                            // the stream.
                            break;
                        }
                    }
                    // Reached only when this candidate gave no content.
                    inputStream.close();
                }
            }
        } catch (IOException e) {
            // An IOException on any candidate ends the whole search instead of moving to the next
            // candidate.
            _log.error(TAG + "LocalReader loadFileContent failed! group name = " + groupName + ", resource name = " + resourceName, e);
        }

        return content;
    }

    private InputStream getResourceAsStream(ClassLoader classLoader, DWSimplifiedResourceInfo resourceInfo) {

        // 初始尝试读取资源(直接读取命名规范处理后的资源名称)
        String simplifiedResourceName = resourceInfo.getSimplifiedResourceName();
        InputStream inputStream =  classLoader.getResourceAsStream(resourceInfo.getSimplifiedResourceName());

        // 资源名称以分隔符开头时，去掉开头的分隔符再尝试读取
        if (inputStream == null && simplifiedResourceName.startsWith(File.separator)) {
            // A name with a leading File.separator is retried without it, since ClassLoader
            // resource names are relative to the classpath root.
            inputStream = classLoader.getResourceAsStream(simplifiedResourceName.substring(1));
        }

        // 没读取到资源，尝试使用 DWSimplifiedResourceManager.getModularMappingResourceAsStream 读取
        if (inputStream == null) {
            // Last attempt through the manager's modular mapping; null here means every attempt
            // failed, and a returned stream must be closed by the caller.
            inputStream = DWSimplifiedResourceManager.getModularMappingResourceAsStream(resourceInfo);
        }

        return inputStream;
    }

    private String getMessageFromProperties(String baseName, Properties properties, boolean keyNotFoundLogDebug, String key, Object... patternArguments) {
        // containsKey decides presence, so a key with an empty value still counts as found.
        if (!properties.containsKey(key)) {
            if (keyNotFoundLogDebug) {
                _log.debug(DWSimplifiedLocalReader.class.getName() + " resource bundle " + baseName + ", key " + key + " not found");
            }
            return null;
        }

        String result = (String) properties.get(key);

        // 组建结果
        if (!(patternArguments == null || patternArguments.length <= 0)) {
            // The stored value is the String.format pattern, e.g. "Missing %s" with argument "id"
            // gives "Missing id"; with no arguments the value is returned as stored, so a literal
            // % survives.
            result = String.format(result, patternArguments);
        }

        return result;
    }

    /**
     * 将 classpath 资源名称解析为简化资源信息
     * <p>
     * 依前缀区分行业层、行业客制层、模块配置、平台配置及一般资源，
     * 分别从简化资源Manager获取对应的资源信息。
     *
     * @param resourceName 以"classpath:"开头的资源名称
     * @return 简化资源信息，图层无效时返回null
     */
    private static DWSimplifiedResourceInfo simplifiedResourceNameResolve(String resourceName) {

        // 判断如果是 industry、industry customization 的转换命名
        if (resourceName.startsWith("classpath:industry:customization:")) {
            // The customization prefix is tested first because "classpath:industry:" is also a
            // prefix of it; in the other order customization names would resolve at layer 0.
            return modularCompatibilityResourceNameResolve(resourceName, 1, "classpath:industry:customization:");
        } else if (resourceName.startsWith("classpath:industry:")) {
            return modularCompatibilityResourceNameResolve(resourceName, 0, "classpath:industry:");
        }

        // 判断该模块是否需要转换命名、重载
        if (resourceName.contains(DWPathUtils.MODE_CLASS_PATH_MODULE_CONFIG_IDENTIFIER)) {
            // Any name holding the module config identifier resolves at the standard layer, with
            // only "classpath:" stripped.
            return modularCompatibilityResourceNameResolve(resourceName, DWSimplifiedResourceUtils.BUSINESS_LAYER_STANDARD, "classpath:");
        }

        if (resourceName.startsWith(DWPathUtils.getPlatformConfPath())) {
            // Platform config names pass both the full name and the part after the platform conf
            // path.
            return DWSimplifiedResourceManager.createConvertingInfo(resourceName, resourceName.substring(DWPathUtils.getPlatformConfPath().length()));
        }

        // Every other name maps directly to itself with "classpath:" removed.
        return DWSimplifiedResourceManager.createNoneMappingInfo(resourceName.substring("classpath:".length()));
    }

    private static DWSimplifiedResourceInfo modularCompatibilityResourceNameResolve(String modularCompatibilityResourceName, int layerIndex, String layerPathPrefix) {

        // An invalid layer yields null, which getProperties turns into an empty, uncached result.
        if (!DWSimplifiedResourceUtils.isBusinessLayerValid(layerIndex)) {
            return null;
        }

        // 去除篇路径相关前缀
        String fileName = modularCompatibilityResourceName.substring(layerPathPrefix.length());

        // 取得文件的扩展名
        String fileExtensionName = FilenameUtils.getExtension(fileName);
        // 去除附档名得到文件的基本名称（包含路径）
        String fileBaseName = fileName.substring(0, fileName.length() - fileExtensionName.length() - 1);

        if (fileBaseName.contains(DWPathUtils.MODE_CLASS_PATH_MODULE_CONFIG_IDENTIFIER)) {
            // With the identifier written ID and prefix "classpath:",
            // "classpath:/grpIDmodule.properties" gives base name "module" and group "/grp",
            // trimmed to "grp", so the group's default config mapping is returned.
            fileBaseName = fileBaseName.substring(fileBaseName.indexOf(DWPathUtils.MODE_CLASS_PATH_MODULE_CONFIG_IDENTIFIER) + DWPathUtils.MODE_CLASS_PATH_MODULE_CONFIG_IDENTIFIER.length());

            String groupName = fileName.substring(0, fileName.indexOf(DWPathUtils.MODE_CLASS_PATH_MODULE_CONFIG_IDENTIFIER));

            if (groupName.startsWith(File.separator)) {
                groupName = groupName.substring(1);
            }

            // Any other file name under the identifier falls through, keeping only the part after
            // the identifier as its base name.
            if (Objects.equals("module", fileBaseName)) {
                return DWSimplifiedResourceManager.createDefaultConfigMappingInfo(groupName, layerIndex);
            }
        }

        // The layer identifier goes before the extension, e.g. "foo.properties" at layer 1 becomes
        // "foo" + layer 1's identifier + ".properties".
        String extensionId = DWSimplifiedResourceUtils.getBusinessLayerIdentifier(layerIndex);

        return DWSimplifiedResourceManager.createNoneMappingInfo(fileBaseName + extensionId + "." + fileExtensionName);
    }

    private Properties getPlatformI18nProperties(String baseName, Locale locale) {
        String realBaseName = DWSimplifiedI18nPropertiesUtils.getPlatformBaseName(baseName);
        // A null loader means the default loader and an unprefixed cache key.
        Properties platformI18nProperties = this.loadI18nProperties(null, realBaseName, locale, (processedLocale) -> DWSimplifiedResourceManager.createPlatformI18nMappingInfo(baseName, processedLocale));

        return platformI18nProperties;
    }

    public Properties getApplicationI18nProperties(String baseName, Locale locale) {
        Properties mergedProperties = new Properties();

        // Platform properties go in first so every application layer can override them.
        Properties layerProperties = this.getPlatformI18nProperties(baseName, locale);
        mergedProperties.putAll(layerProperties);

        // 依图层覆盖权重读取
        String realBaseName = DWSimplifiedI18nPropertiesUtils.getApplicationBaseName(DWSimplifiedResourceUtils.BUSINESS_LAYER_STANDARD, baseName);
        List<String> extensionBaseNameList = DWSimplifiedI18nPropertiesUtils.getBaseNameOverrideList(realBaseName);
        int maxLayerIndex = extensionBaseNameList.size() - 1;

        // Same reverse walk and -1-based layer numbering as getString, using application mapping
        // infos, so the name at index 0 wins.
        for (int i = extensionBaseNameList.size() - 1; i >= 0; i--) {
            int layerIndex = maxLayerIndex - i - 1;
            String cachedKey = extensionBaseNameList.get(i);

            layerProperties = this.loadI18nProperties(null, cachedKey, locale, (processedLocale) -> DWSimplifiedResourceManager.createApplicationI18nMappingInfo(layerIndex, baseName, processedLocale));
            mergedProperties.putAll(layerProperties);
        }

        return mergedProperties;
    }

    public Properties getModuleI18nProperties(String groupName, String baseName, Locale locale) {
        Properties mergedProperties = new Properties();

        // 依图层覆盖权重读取
        List<String> extensionBaseNameList = DWSimplifiedI18nPropertiesUtils.getGroupBaseNameOverrideList(groupName, baseName);
        int maxLayerIndex = extensionBaseNameList.size() - 1;

        // Same reverse walk as getString over the group's base names; no platform layer is merged
        // underneath.
        for (int i = extensionBaseNameList.size() - 1; i >= 0; i--) {
            int layerIndex = maxLayerIndex - i - 1;
            String cachedKey = extensionBaseNameList.get(i);

            Properties layerProperties = this.loadI18nProperties(null, cachedKey, locale, (processedLocale) -> DWSimplifiedResourceManager.createGroupI18nMappingInfo(groupName, layerIndex, baseName, processedLocale));
            mergedProperties.putAll(layerProperties);
        }

        return mergedProperties;
    }
}
