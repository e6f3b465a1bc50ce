/*
 * Holds the weather provider class name and the API base URL read from module properties, kept in
 * one static instance. That instance is built when the class loads and is reused after that. When
 * the current module is in DWDashboardConstants.Platform_Modules, getInstance reads the platform
 * module properties; otherwise it reads the current module's own properties. The provider class
 * defaults to DefaultWeatherProvider, and the base URL has no default. Because the instance is
 * cached, the module that is active when it is first built decides the values for every later
 * caller, until setWeatherConfig replaces it.
 */
package com.drarenor.app.dashboard.weather;

import com.drarenor.app.common.DWApplicationClassLoader;
import com.drarenor.app.common.DWPropertiesUtils;
import com.drarenor.app.container.exceptions.DWArgumentException;
import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.dashboard.DWDashboardConstants;
import com.drarenor.app.module.DWModuleClassLoader;
import com.drarenor.app.module.DWModulePropertiesUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * WeatherProvider 配置物件 
 */
public class WeatherConfig {

    private static Log log = LogFactory.getLog(WeatherConfig.class);

    private static final String CLASS_TAG = "[WeatherConfig] ";
    private static final String DEFAULT_PROVIDER_CLASS_NAME = "com.drarenor.app.dashboard.weather.DefaultWeatherProvider";
    private static final String KEY_MODULE = "module";
    private String providerClassName;
    private String baseUrl;
    /**
     * Returned by getInstance and getWeatherConfig, and stays null until a build succeeds or after
     * setWeatherConfig(null).
     */
    private static WeatherConfig weatherConfig;

    static {
        // Runs on class initialization. A failure is only logged at info level, which leaves
        // weatherConfig null so the next getInstance call builds it again.
        try {
            init();
        } catch (Exception e) {
            log.info(CLASS_TAG + " init() error", e);
        }
    }

    /**
     * WeatherConfig static 方法，取得 weatherConfig
     */
    public static void init() throws DWArgumentException {
        if (weatherConfig == null) {
            weatherConfig = getInstance();
        }
    }
    
    /**
     * Returns the cached instance if there is one; otherwise it reads the properties and caches a
     * new instance before returning it.
     */
    public static WeatherConfig getInstance() {
        if (weatherConfig != null) {
            return weatherConfig;
        }
        String className = "";
        String apiUrl = "";

        String moduleName = DWModuleClassLoader.getCurrentModuleName();
        // A module not listed reads "dashBoardWeatherBaseUrl" from its own module properties,
        // while a listed module reads the same key under its name in the platform properties.
        if (!DWDashboardConstants.Platform_Modules.contains(moduleName)) {
            className = DWModulePropertiesUtils.getCurrentModuleProperty(KEY_MODULE,
                    "dashBoardWeatherProviderClassName", DEFAULT_PROVIDER_CLASS_NAME);
            // There is no fallback value, so the URL may come back blank, and WeatherManager
            // rejects a blank URL.
            apiUrl = DWModulePropertiesUtils.getCurrentModuleProperty(KEY_MODULE,
                    "dashBoardWeatherBaseUrl");
        } else {
            className = DWPropertiesUtils.getPlatformModuleProperty(KEY_MODULE, moduleName,
                    "dashBoardWeatherProviderClassName", DEFAULT_PROVIDER_CLASS_NAME);
            apiUrl = DWPropertiesUtils.getPlatformModuleProperty(KEY_MODULE, moduleName,
                    "dashBoardWeatherBaseUrl");
        }

        weatherConfig = new WeatherConfig();
        weatherConfig.setProviderClassName(className);
        weatherConfig.setBaseUrl(apiUrl);
        return weatherConfig;
    }
    
    /**
     * 取得 Weather 提供者 
     */
    public IWeatherProvider getWeatherProvider() {
        IWeatherProvider result = null;

        String moduleName = DWModuleClassLoader.getCurrentModuleName();

        try {
            // A blank class name is not an error, and the method then returns null.
            if (StringUtils.isNotBlank(providerClassName)) {
                log.debug(CLASS_TAG + "processing for '" + moduleName + "', creating " + providerClassName);
                // Loads through the application class loader, whereas WeatherManager uses the
                // current module's class loader.
                Class<? extends IWeatherProvider> resolverClass = (Class<? extends IWeatherProvider>) DWApplicationClassLoader
                        .getInstance().loadClass(providerClassName);
                // Uses the no-argument constructor and does not call setBaseUrl, so the caller
                // must set the URL before getData.
                result = (IWeatherProvider) resolverClass.newInstance();
                log.debug(CLASS_TAG + moduleName + " created " + providerClassName + " successful");
            }
        } catch (Exception e) {
            String message = CLASS_TAG + moduleName + " created " + providerClassName + " failed";
            log.error(message, e);
            // Any loading or instantiation failure, including a class that does not implement
            // IWeatherProvider, is rethrown unchecked.
            throw new DWRuntimeException(message, e);
        }

        return result;
    }

    /**
     * WeatherConfig 取得 provider 物件的 className 資訊
     */
    public String getProviderClassName() {
        return providerClassName;
    }

    /**
     * WeatherConfig 配置 provider 物件的 className 資訊
     */
    public void setProviderClassName(String providerClassName) {
        this.providerClassName = providerClassName;
    }

    /**
     * WeatherConfig 取得天氣資訊 api 在此環境下的主機路徑
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * WeatherConfig 配置天氣資訊 api 在此環境下的主機路徑
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * WeatherConfig 取得單一物件
     */
    public static WeatherConfig getWeatherConfig() {
        // Returns null if class initialization failed and getInstance has not been called since.
        return weatherConfig;
    }

    /**
     * WeatherConfig 配置單一物件
     */
    public static void setWeatherConfig(WeatherConfig weatherConfig) {
        // Replaces the cached instance, and later getInstance calls return it without reading
        // properties.
        WeatherConfig.weatherConfig = weatherConfig;
    }
    
}
