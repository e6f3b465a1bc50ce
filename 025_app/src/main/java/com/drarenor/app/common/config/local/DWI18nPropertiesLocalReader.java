/*
 * Looks up localized messages by merging .properties files read from disk for platform,
 * application and module scopes; application and module scopes each stack three layers. Each
 * lookup builds a scope key, and loadI18nProperties turns it into a locale-qualified cache key,
 * asks a supplied function for file names, merges those files and keeps the result in a static map
 * shared by all instances. String lookups walk the layers from highest priority and return the
 * first hit, formatted with String.format. The Properties getters instead merge every layer so
 * that higher layers overwrite lower ones.
 */
package com.drarenor.app.common.config.local;

import com.drarenor.app.adapter.ResourceBundleAdapter;
import com.drarenor.app.common.config.reader.resourcebundle.ResourceBundleReader;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.resource.IDWI18nPropertiesReader;
import com.drarenor.app.resource.utils.DWModularI18nUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.function.Function;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.i18n.LocaleContextHolder;

public class DWI18nPropertiesLocalReader implements ResourceBundleReader, IDWI18nPropertiesReader {

    private static Log _log = LogFactory.getLog(DWI18nPropertiesLocalReader.class);
    /**
     * Index i here and in layerIdArray describe the same layer: the number is passed to
     * DWModularI18nUtils and the id goes into cache keys, so both arrays must keep the same length
     * and order.
     */
    private Integer[] layerIndexArray= new Integer[] {1, 0, -1}; // 顺序为从上到下 客制 行业 应用
    private String[] layerIdArray= new String[] {"customization", "industry", "application"}; // 顺序为从上到下 客制 行业 应用
    /**
     * Keyed by "(locale)scopeKey", e.g. "(zh_TW)customization:messages"; entries are only ever
     * added, so file edits made after the first load for a key and locale are not seen.
     */
    private static Map<String,Properties> i18nFileCaches = new HashMap<>();

    private String getPlatformCachedKey(String baseName) {
        StringBuilder builder = new StringBuilder();
        builder.append("platform");
        builder.append(":");
        builder.append(baseName);
        String cachedKey = builder.toString();
        return cachedKey;
    }

    @Override
    public String getPlatformString(String baseName, String key, Object... patternArguments) {
        // This key is only used in the not-found debug log; getPlatformI18nProperties builds the
        // same key itself for caching.
        String cachedKey = getPlatformCachedKey(baseName);
        // A null locale makes the cache key use LocaleContextHolder's current locale, while the
        // file-name function receives null.
        Properties mergedProperties = getPlatformI18nProperties(baseName, null);
        return getMessageFromProperties(cachedKey, mergedProperties, true, key, patternArguments);
    }

    @Override
    public String getApplicationString(String baseName, String key, Object... patternArguments) {

        // Walks customization, industry, application in that order and stops at the first layer
        // holding the key, so a customization value hides the same key below; misses are not
        // logged because the platform fallback follows.
        for(int i=0; i< layerIndexArray.length; i++) {
            final int finalI = i;
            StringBuilder builder = new StringBuilder();
            builder.append(layerIdArray[i]);
            builder.append(":");
            builder.append(baseName);
            String cachedKey = builder.toString();
            // finalI exists because a lambda may only capture effectively final variables; this
            // function ignores its argument and always passes a null locale to DWModularI18nUtils.
            Properties mergedProperties = loadI18nProperties(cachedKey, null, locale -> DWModularI18nUtils.getApplicationI18nFileNames(layerIndexArray[finalI], baseName, null));
            String message = getMessageFromProperties(cachedKey, mergedProperties, false, key, patternArguments);
            if (message != null) {
                return message;
            }
        }

        String message = getPlatformString(baseName, key, patternArguments);

        return message;

    }

    @Override
    public String getModuleString(String moduleName, String baseName, String key, Object... patternArguments) {
        String message = null;
        // Same layer walk as getApplicationString but with no platform fallback, so null is
        // returned when all three module layers lack the key.
        for(int i=0; i< layerIndexArray.length; i++) {
            final int finalI = i;
            StringBuilder builder = new StringBuilder();
            builder.append("module");
            builder.append(":");
            builder.append(moduleName);
            builder.append(":");
            builder.append(layerIdArray[i]);
            builder.append(":");
            builder.append(baseName);
            String cachedKey = builder.toString();
            Properties mergedProperties = loadI18nProperties(cachedKey, null, locale -> DWModularI18nUtils.getModuleI18nFileNames(moduleName, layerIndexArray[finalI], baseName, locale));
            // Only the last layer logs a miss, giving one debug line per fully failed lookup
            // rather than one per layer.
            message = getMessageFromProperties(cachedKey, mergedProperties, i == layerIndexArray.length-1, key, patternArguments);
            if (message != null) {
                return message;
            }
        }

        return message;

    }


    @Override
    public String getString(ClassLoader cl, String baseName, Locale locale, String key, Object... patternArguments) {

        ResourceBundle rb = null;
        String result = null;

        try {
            // A null locale or class loader makes getBundle throw NullPointerException, which the
            // generic catch below logs as an error before the adapter is tried.
            rb = ResourceBundle.getBundle(baseName, locale, cl);
            if (rb != null) {
                result = rb.getString(key);
            }
        } catch (MissingResourceException exception) {
            _log.debug(LocalReader.class.getName() + " resource bundle " + baseName + ", key " + key + " not found");
        } catch (Exception exception) {
            _log.error(LocalReader.class.getName() + " resource bundle " + baseName + ", key " + key + " not found", exception);
        }

        if (result == null) {
            // 從資源文件讀取key失敗，則從resourceBundleAdapter讀取key
            ResourceBundleAdapter resourceBundleAdapter = null;
            try {
                // Any exception from the bean lookup is swallowed and leaves the adapter null, so
                // the method then returns null.
                resourceBundleAdapter = (ResourceBundleAdapter) SpringContextUtils.getBean("resourceBundleAdapter");
            } catch (Exception exception) {
            }

            if (resourceBundleAdapter != null) {
                // The adapter applies patternArguments itself, so its result is returned as is.
                return resourceBundleAdapter.getMessage(key, patternArguments, locale);
            }
        }

        if (result == null) {
            return null;
        }

        // Varargs called with no extra arguments produce an empty array; the text is then
        // returned unformatted, so a bare '%' in a message stays as it is.
        if (patternArguments != null && patternArguments.length > 0) {
            result = String.format(result, patternArguments);
        }

        return result;
    }

    private String getMessageFromProperties(String baseName, Properties properties, boolean keyNotFoundLogDebug, String key, Object... patternArguments) {
        String result;
        // baseName actually receives the caller's cache key and only appears in the log. A key
        // whose value is empty still counts as found, returns "" and ends the layer walk.
        if (properties.containsKey(key) == false) {
            if (keyNotFoundLogDebug) {
                _log.debug(DWI18nPropertiesLocalReader.class.getName() + " resource bundle " + baseName + ", key " + key + " not found");
            }
            return null;
        }
        result = (String) properties.get(key);
        // Placeholders are String.format style: "%d files" with 3 gives "3 files"; with no
        // arguments the raw text is returned, so a bare % is left alone.
        if(patternArguments != null && patternArguments.length > 0){
            result = String.format(result, patternArguments);
        }
        return result;
    }

    private Properties loadI18nProperties(final String baseName, final Locale locale, final Function<Locale, String[]> i18nFileNamesProvider) {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        builder.append(locale == null ? LocaleContextHolder.getLocale() : locale);
        builder.append(")");
        builder.append(baseName);
        String cachedKey = builder.toString();

        // The cache is checked before the provider runs, so file names are resolved and files read
        // only once per key and locale.
        if (i18nFileCaches.containsKey(cachedKey)) {
            return i18nFileCaches.get(cachedKey);
        }

        String[] i18nFileNames = i18nFileNamesProvider.apply(locale);

        Properties mergedProperties = new Properties();
        // Merging runs from last to first, so an earlier file name wins: with names {a, b}, b is
        // loaded first and then a's keys replace any equal keys from b.
        for (int j=i18nFileNames.length-1; j>=0; j--) {
            Properties properties = loadProperties(i18nFileNames[j]);
            mergedProperties.putAll(properties);
        }

        i18nFileCaches.put(cachedKey, mergedProperties);

        return mergedProperties;
    }

    private Properties loadProperties(String path) {
        File propertiesFile = new File(path);
        Properties properties = new Properties();
        // A missing file yields an empty Properties rather than null, so callers can putAll
        // without checks; Properties.load from an InputStream decodes ISO-8859-1.
        if (propertiesFile.exists()) {
            try (FileInputStream fileStream = new FileInputStream(propertiesFile); ) {
                properties.load(fileStream);
            } catch (IOException exception) {
                // Keys read before the failure stay in the returned object.
                _log.error("DWI18nPropertiesLocalReader loadFileContent failed! FileName=" + path, exception);
            }
        }
        return properties;
    }

    private Properties getPlatformI18nProperties(final String baseName, final Locale locale) {
        StringBuilder builder = new StringBuilder();
        builder.append("platform");
        builder.append(":");
        builder.append(baseName);
        String cachedKey = builder.toString();

        return loadI18nProperties(cachedKey, locale, processedLocale -> DWModularI18nUtils.getPlatformI18nFileNames(baseName, processedLocale));
    }

    /**
     * 獲取應用配置層的屬性對象
     *
     * @param baseName 配置文件基本名稱
     * @param locale 語言環境
     * @return 包含平台層及應用層所有層級屬性的Properties對象
     */
    @Override
    public Properties getApplicationI18nProperties(String baseName, Locale locale) {
        // 創建結果Properties對象用於存儲合併後的所有屬性
        Properties mergedProperties = new Properties();
        // Platform is copied first so every application layer put afterwards overrides it.
        Properties layerProperties = getPlatformI18nProperties(baseName, locale);
        mergedProperties.putAll(layerProperties);

        // Runs from application (index 2) up to customization (index 0); later putAll calls win,
        // matching the priority used by getApplicationString.
        for(int i=layerIndexArray.length-1; i>=0; i--) {
            final int finalI = i;
            StringBuilder builder = new StringBuilder();
            builder.append(layerIdArray[i]);
            builder.append(":");
            builder.append(baseName);
            String cachedKey = builder.toString();
            layerProperties = loadI18nProperties(cachedKey, locale, processedLocale -> DWModularI18nUtils.getApplicationI18nFileNames(layerIndexArray[finalI], baseName, processedLocale));
            mergedProperties.putAll(layerProperties);
        }

        return mergedProperties;

    }

    @Override
    public Properties getModuleI18nProperties(String groupName, String baseName, Locale locale) {
        Properties mergedProperties = new Properties();
        // Same bottom-up merge without a platform layer; groupName fills the slot moduleName fills
        // in getModuleString, so both share cache entries for the same name and locale.
        for(int i=layerIndexArray.length-1; i>=0; i--) {
            final int finalI = i;
            StringBuilder builder = new StringBuilder();
            builder.append("module");
            builder.append(":");
            builder.append(groupName);
            builder.append(":");
            builder.append(layerIdArray[i]);
            builder.append(":");
            builder.append(baseName);
            String cachedKey = builder.toString();
            Properties layerProperties = loadI18nProperties(cachedKey, locale, processedLocale -> DWModularI18nUtils.getModuleI18nFileNames(groupName, layerIndexArray[finalI], baseName, processedLocale));
            mergedProperties.putAll(layerProperties);
        }

        return mergedProperties;

    }

}
