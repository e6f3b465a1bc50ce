/*
 * Serves platform, application and module configuration from the local file system. Each getter
 * builds a path from a DWPathUtils directory plus a name and extension, and returns the file's
 * text or null when the file is absent, unreadable or blank. getProperties parses .properties
 * files and keeps them in a static map keyed by full path. The i18n methods pass straight through
 * to the ResourceBundleReader given at construction. The nested DefaultResourceBundleReaderHelper
 * is a reader of that kind: it resolves messages from classpath ResourceBundles through a class
 * loader picked per scope and falls back to a Spring bean.
 */
package com.drarenor.app.common.config.local;

import com.drarenor.app.adapter.ResourceBundleAdapter;
import com.drarenor.app.common.DWApplicationClassLoader;
import com.drarenor.app.common.DWPathUtils;
import com.drarenor.app.common.config.Extension;
import com.drarenor.app.common.config.reader.BaseReader;
import com.drarenor.app.common.config.reader.resource.LocaleReader;
import com.drarenor.app.common.config.reader.resourcebundle.ResourceBundleReader;
import com.drarenor.app.module.DWModuleClassLoader;
import com.drarenor.app.module.spring.SpringContextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads configuration and resource files from the local file system.
 * I18n lookups are delegated to the given ResourceBundleReader.
 */
public class LocalReader implements BaseReader {

    private static final String TAG = "[LocalReader] ";

    private static Log _log = LogFactory.getLog(LocalReader.class);
    /**
     * Shared by all instances and keyed by full file path; entries are added on the first
     * successful load and never removed, so later changes to a cached file are not picked up.
     */
    private static Map<String, Properties> configFiles = new HashMap<>();
    private ResourceBundleReader i18nReader;

    /**
     * 建構函數，初始化LocalReader實例
     *
     * @param resourceBundleReader 資源包讀取器，用於讀取國際化資源
     * @throws NullPointerException 當資源包讀取器為null時拋出異常
     */
    public LocalReader(ResourceBundleReader resourceBundleReader){
        // Failing here at construction means the delegating i18n methods never need a null check.
        Objects.requireNonNull(resourceBundleReader);
        this.i18nReader = resourceBundleReader;
    }

    @Override
    public String getLog4j2Xml() {
        // Returns null when log4j2.xml is absent or blank, so callers must handle a missing
        // logging configuration.
        String path = DWPathUtils.getPlatformConfPath() + File.separator + "log4j2.xml";
        return loadFileContent(path);
    }

    @Override
    public String getPlatformModuleSpringXml(String module, String xmlNameWithoutExtension) {
        // Platform module and application module paths come from different DWPathUtils
        // directories, so the same module and name can resolve to two different files through this
        // method and getModuleSpringXml.
        String path = DWPathUtils.getPlatformModuleConfPath(module) + File.separator + xmlNameWithoutExtension + ".xml";
        return loadFileContent(path);
    }

    @Override
    public String getModuleSpringXml(String module, String xmlNameWithoutExtension) {
        String path = DWPathUtils.getApplicationModuleConfPath(module) + File.separator + xmlNameWithoutExtension + ".xml";
        return loadFileContent(path);
    }

    @Override
    public String getApplicationSpringXml(String xmlNameWithoutExtension) {
        String path = DWPathUtils.getApplicationConfPath() + File.separator + xmlNameWithoutExtension + ".xml";
        return loadFileContent(path);
    }

    @Override
    public String getPlatformSpringXml(String xmlNameWithoutExtension) {
        String path = DWPathUtils.getPlatformConfPath() + File.separator + xmlNameWithoutExtension + ".xml";
        return loadFileContent(path);
    }

    @Override
    public String getModuleResource(String module, String nameWithoutExtension, Extension extension) {
        // The extension value is appended after a dot, so a value that already starts with a dot
        // produces a double dot; name "routes" with value "json" gives routes.json.
        String path = DWPathUtils.getApplicationModuleConfPath(module) + File.separator + nameWithoutExtension + "." + extension.getValue();
        String resourceString = loadFileContent(path);
        return resourceString;
    }

    @Override
    public String getApplicationResource(String nameWithoutExtension, Extension extension) {
        String path = DWPathUtils.getApplicationConfPath() + File.separator + nameWithoutExtension + "." + extension.getValue();
        return loadFileContent(path);
    }

    @Override
    public String getPlatformResource(String nameWithoutExtension, Extension extension) {
        String path = DWPathUtils.getPlatformConfPath() + File.separator + nameWithoutExtension + "." + extension.getValue();
        return loadFileContent(path);
    }

    @Override
    public Properties getProperties(String path, String propertiesNameWithoutExtension) {
        Properties properties = null;

        String fileFullName = path + File.separator + propertiesNameWithoutExtension + ".properties";

        // A cache hit hands back the same Properties object each time, so changes one caller makes
        // to it are seen by every later caller.
        if (configFiles.containsKey(fileFullName)) {
            properties = configFiles.get(fileFullName);
            return properties;
        }

        // A missing file is not cached and yields null, so the disk is checked again on each call
        // until the file appears.
        File propertiesFile = new File(fileFullName);
        if (propertiesFile.exists()) {
            URL url = null;
            try {
                url = propertiesFile.toURI().toURL();
            } catch (MalformedURLException malformedURLException) {
                _log.error(TAG + "LocalReader getProperties failed! FileName=" + fileFullName + ", MalformedURLException: message=" + malformedURLException.getMessage());
                return null;
            }

            if (url != null) {
                // The map is filled only after load succeeds; on an IOException nothing is cached
                // and null is returned.
                try (InputStream propertyInputStream = url.openStream();) {
                    properties = new Properties();
                    properties.load(propertyInputStream);
                    configFiles.put(fileFullName, properties);
                } catch (IOException ioException) {
                    _log.error(TAG + "LocalReader getProperties failed! FileName=" + fileFullName + ", IOException: message=" + ioException.getMessage());
                    return null;
                }
            }
        }

        return properties;
    }

    @Override
    public Properties getApplicationI18nProperties(String baseName, Locale locale) {
        // Each i18n method passes its arguments unchanged to i18nReader, so lookup order, caching
        // and formatting are those of the injected reader.
        return i18nReader.getApplicationI18nProperties(baseName, locale);
    }

    @Override
    public Properties getModuleI18nProperties(String groupName, String baseName, Locale locale) {
        return i18nReader.getModuleI18nProperties(groupName, baseName, locale);
    }

    @Override
    public String getPlatformString(String baseName, String key, Object... patternArguments) {
        return i18nReader.getPlatformString(baseName, key, patternArguments);
    }

    @Override
    public String getApplicationString(String baseName, String key, Object... patternArguments) {
        return i18nReader.getApplicationString(baseName, key, patternArguments);
    }

    @Override
    public String getModuleString(String moduleName, String baseName, String key, Object... patternArguments) {
        return i18nReader.getModuleString(moduleName, baseName, key, patternArguments);
    }

    @Override
    public String getString(ClassLoader cl, String baseName, Locale locale, String key, Object... patternArguments) {
        return i18nReader.getString(cl, baseName, locale, key, patternArguments);
    }

    private String loadFileContent(String path) {
        StringBuilder stringBuilder = new StringBuilder();
        if (new File(path).exists() == false) {
            return null;
        }
        // Files.lines splits on \n, \r or \r\n and the loop appends \n after every line, so line
        // endings are normalised and the text always ends with one, e.g. "a\r\nb" becomes
        // "a\nb\n".
        try (Stream<String> stream = Files.lines(Paths.get(path), StandardCharsets.UTF_8)) {
            stream.forEach(s -> stringBuilder.append(s).append("\n"));
        } catch (IOException exception) {
            _log.error(TAG + "LocalReader loadFileContent failed! FileName=" + path + ", IOException: message=" + exception.getMessage());
            return null;
        }

        String content = stringBuilder.toString();
        // A file holding only whitespace or empty lines is treated like a missing one.
        if (StringUtils.isBlank(content)) {
            return null;
        }

        return content;
    }

    /**
     * 默认的资源包读取器辅助类，实现了ResourceBundleReader接口
     * <p>
     * 主要功能：
     * 1. 提供平台、应用及模块级别的国际化文本读取功能
     * 2. 支持带参数的文本格式化
     * 3. 自动处理资源包缺失的情况
     *
     * @see ResourceBundleReader 资源包读取器接口
     */
    public static class DefaultResourceBundleReaderHelper implements ResourceBundleReader {

        /**
         * 从平台类加载器中获取指定的国际化字符串
         *
         * @param baseName 资源包基础名称，用于定位资源文件
         * @param key 字符串的键名，用于在资源包中查找对应的值
         * @param patternArguments 格式化参数，用于字符串的格式化替换
         * @return 返回获取到的国际化字符串，如果未找到则返回null
         */
        @Override
        public String getPlatformString(String baseName, String key, Object... patternArguments) {
            // The locale always comes from LocaleReader.getCurrentLocale(), so callers cannot
            // choose it here; getString is the variant that takes an explicit locale.
            ClassLoader platformClassLoader = DWApplicationClassLoader.getInstance().getPlatformClassLoader();
            String result = getString(platformClassLoader, baseName, LocaleReader.getCurrentLocale(), key, patternArguments);
            return result;
        }

        @Override
        public String getApplicationString(String baseName, String key, Object... patternArguments) {
            // The DWApplicationClassLoader instance itself serves as the class loader for
            // application bundles.
            ClassLoader applicationClassLoader = DWApplicationClassLoader.getInstance();
            return getString(applicationClassLoader, baseName, LocaleReader.getCurrentLocale(), key, patternArguments);
        }

        @Override
        public String getModuleString(String moduleName, String baseName, String key, Object... patternArguments) {
            // The loader found for the module name goes straight to getString; if it is null,
            // getBundle throws, the exception is swallowed there, and the adapter fallback still
            // runs.
            ClassLoader moduleClassLoader = DWModuleClassLoader.getModuleClassLoaderByModuleName(moduleName);
            return getString(moduleClassLoader, baseName, LocaleReader.getCurrentLocale(), key, patternArguments);
        }

        @Override
        public String getString(ClassLoader cl, String baseName, Locale locale, String key, Object... patternArguments) {

            ResourceBundle rb = null;
            String result = null;

            // getBundle falls back from the given locale toward the default locale and the base
            // bundle. MissingResourceException covers both a missing bundle and a missing key. Any
            // other exception is dropped without logging, and all of these cases leave result null
            // so that the adapter is tried.
            try {
                rb = ResourceBundle.getBundle(baseName, locale, cl);
                if (rb != null) {
                    result = rb.getString(key);
                }
            } catch (MissingResourceException exception) {
                _log.debug(LocalReader.class.getName() + " resource bundle " + baseName + ", key " + key + " not found");
            } catch (Exception exception) {
            }

            if (result == null) {
                // 從資源文件讀取key失敗，則從resourceBundleAdapter讀取key
                ResourceBundleAdapter resourceBundleAdapter = null;
                try {
                    // Any exception from the bean lookup is swallowed and leaves the adapter null,
                    // so the method returns null when neither source has the key.
                    resourceBundleAdapter = (ResourceBundleAdapter) SpringContextUtils.getBean("resourceBundleAdapter");
                } catch (Exception exception) {
                }

                if (resourceBundleAdapter != null) {
                    // The adapter receives patternArguments and applies them itself, so its result
                    // is returned as is.
                    return resourceBundleAdapter.getMessage(key, patternArguments, locale);
                }
            }

            if (result == null) {
                return null;
            }

            // Only ResourceBundle text is formatted here: "%d files" with 3 becomes "3 files", and
            // a call with no arguments returns the text unchanged, bare % included.
            if (patternArguments != null && patternArguments.length > 0) {
                result = String.format(result, patternArguments);
            }

            return result;
        }

    }

}
