/*
 * Creates the dashboard's single weather provider on the first request and then caches it in a
 * static field. getProvider takes the class name and base URL from WeatherConfig.getInstance and
 * refuses a blank URL. It loads the class through the current module's class loader, creates an
 * instance and passes it the base URL. Any failure is logged and rethrown as DWRuntimeException,
 * and nothing is cached, so the next call tries again.
 */
package com.drarenor.app.dashboard.weather;

import com.drarenor.app.container.exceptions.DWArgumentException;
import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.module.DWModuleClassLoader;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WeatherManager {

    WeatherManager() {
        // Package-private constructor; all members are static
    }

    private static Log log = LogFactory.getLog(WeatherManager.class);
    
    private static final String CLASS_TAG = "[WeatherManager] ";
    /**
     * Holds the config that the last build used. It is not read anywhere else in this class.
     */
    private static WeatherConfig weatherConfig;
    /**
     * Once set, getProvider returns it without consulting WeatherConfig again.
     */
    private static IWeatherProvider weatherProvider;

    public static IWeatherProvider getProvider() {
        if (weatherProvider != null) {
            return weatherProvider;
        }
        String baseUrl;
        String providerClassName;
        
        weatherConfig = WeatherConfig.getInstance();
        baseUrl = weatherConfig.getBaseUrl();
        providerClassName = weatherConfig.getProviderClassName();
        log.info(CLASS_TAG + "weather api url:" + baseUrl);

        try {
            // The double negation is true when baseUrl is null, empty or whitespace only. The
            // DWArgumentException thrown here is caught below and wrapped.
            if (!StringUtils.isNotBlank(baseUrl)) {
                log.info(CLASS_TAG + "dashBoardWeatherBaseUrl was not setting");
                throw new DWArgumentException("dashBoardWeatherBaseUrl", "dashBoardWeatherBaseUrl was not setting");
            }
            String moduleName = DWModuleClassLoader.getCurrentModuleName();
            DWModuleClassLoader classLoader = DWModuleClassLoader.getModuleClassLoaderByModuleName(moduleName);
            log.debug(CLASS_TAG + "creating " + providerClassName);
            // A class that the module loader cannot find, or one that does not implement
            // IWeatherProvider, ends in the catch block.
            Class<? extends IWeatherProvider> resolverClass = (Class<? extends IWeatherProvider>) classLoader
                    .loadClass(providerClassName);
            weatherProvider = (IWeatherProvider) resolverClass.newInstance();
            // The URL is set before the provider is returned, so callers can call getData straight
            // away.
            weatherProvider.setBaseUrl(baseUrl);
            log.info(CLASS_TAG + "created " + providerClassName + " successful");
        } catch (Exception e) {
            String message = CLASS_TAG + "created " + providerClassName + " failed";
            log.error(message, e);
            throw new DWRuntimeException(message, e);
        }
        return weatherProvider;
    }
    /**
     * Passing null clears the cache, so the next getProvider call builds a new provider from the
     * current WeatherConfig.
     */
    public static void setProvider(IWeatherProvider provider) {
        weatherProvider = provider;
    }
}
