/*
 * Runs only in modular mode: it sets up the ConfigPool when the application starts and logs its
 * state once started. On the starting event it installs a pool that reads local i18n properties.
 * If a config center URL, app ID, platform version and application version all resolve, it also
 * writes them as system properties and initializes the pool with the configured policy and the
 * remote and group switches. On the started event it logs the pool and those system properties,
 * which read as empty if setup stopped early.
 */
package com.drarenor.app.event;

import com.drarenor.app.autoconfigure.condition.DWModularModeCondition;
import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.common.config.ConfigPolicy;
import com.drarenor.app.common.config.ConfigPool;
import com.drarenor.app.common.config.local.DWI18nPropertiesLocalReader;
import com.drarenor.app.common.config.local.LocalReader;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.boot.context.event.ApplicationStartingEvent;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.event.SmartApplicationListener;
import org.springframework.core.Ordered;

public class DWApolloApplicationListener implements SmartApplicationListener {

    @Override
    public boolean supportsEventType(Class<? extends ApplicationEvent> eventType) {
        // Only these two events reach onApplicationEvent; filtering is by event type alone, since
        // any source is accepted.
        return ApplicationStartingEvent.class.isAssignableFrom(eventType)
                || ApplicationStartedEvent.class.isAssignableFrom(eventType);
    }

    @Override
    public boolean supportsSourceType(Class<?> sourceType) {
        return true;
    }

    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        // 應用程式啟動
        if (event instanceof ApplicationStartingEvent) {
            // The starting event fires before the application context exists, so the mode check
            // goes through a static call instead of a bean.
            if (!DWModularModeCondition.isModularMode()) {
                return;
            }
            Log log = LogFactory.getLog(DWApolloApplicationListener.class);
            log.info("*****DAP Modular Mode starting...*****");

            this.initConfigPool();
        } else if (event instanceof ApplicationStartedEvent) {
            // 應用程式已啟動
            Log log = LogFactory.getLog(DWApolloApplicationListener.class);
            if (!DWModularModeCondition.isModularMode()) {
                return;
            }
            log.info("*****DAP Modular Mode started.*****");

            // This reads the instance installed by initConfigPool during the starting event.
            ConfigPool pool = ConfigPool.getInstance();
            log.info(pool);

            // just for log
            log.info("config center url: " + System.getProperty("configCenterUrl", StringUtils.EMPTY));
            log.info("config center app ID: " + System.getProperty("app.id", StringUtils.EMPTY));
            log.info("platform version: " + System.getProperty("platform.version", StringUtils.EMPTY));
            log.info("application version: " + System.getProperty("application.version", StringUtils.EMPTY));
            log.info("config center group app ID: " + System.getProperty("group.app.id", StringUtils.EMPTY));

        }
    }

    /**
     * HIGHEST_PRECEDENCE is Integer.MIN_VALUE, so the order is MIN_VALUE + 18, and only listeners
     * ordered below that run earlier.
     */
    @Override
    public int getOrder() {
        //設置優先執行這個 EventListener(數值越小,優先度越大)
        return Ordered.HIGHEST_PRECEDENCE + 18;
    }

    private void initConfigPool() {
        // set default configuration pool
        ConfigPool pool = new ConfigPool(new LocalReader(new DWI18nPropertiesLocalReader()));
        // The local pool is installed before any early return, so after a modular start
        // getInstance returns a pool even without a config center.
        ConfigPool.setInstance(pool);

        // configuration parameters
        final String configCenterUrl = DWApplicationConfigUtils.getProperty("configCenterUrl", StringUtils.EMPTY);
        // Defaults are the local_first policy, with remote and group config both off.
        final String configPolicy = DWApplicationConfigUtils.getProperty("configPolicy", "local_first");
        final String isRemoteConfigOn = DWApplicationConfigUtils.getProperty("isRemoteConfigOn", "false");
        String isGroupConfigOn = DWApplicationConfigUtils.getProperty("isGroupConfigOn", "false");
        final String configGroup = DWApplicationConfigUtils.getProperty("configGroup", StringUtils.EMPTY);

        // Without a URL, init is never called and no system properties are set.
        if (StringUtils.isBlank(configCenterUrl)) {
            return;
        }

        // parameters
        Map<String, String> env = System.getenv();

        // Each value is resolved in order: the CUSTOM_ property, then the environment variable,
        // then the plain property, then empty. For example, APPIMAGENAME=foo in the environment
        // with no CUSTOM_APPIMAGENAME gives appId foo.
        String appIdFromProperties = DWApplicationConfigUtils.getProperty("APPIMAGENAME", StringUtils.EMPTY);
        String appIdFromEnv = env.getOrDefault("APPIMAGENAME", appIdFromProperties);
        String appId = DWApplicationConfigUtils.getProperty("CUSTOM_APPIMAGENAME", appIdFromEnv);
        // A blank app ID or version stops setup, leaving the same state as a missing URL.
        if (StringUtils.isBlank(appId)) {
            return;
        }

        String platformVersionFromProperties = DWApplicationConfigUtils.getProperty("PLATFORM", StringUtils.EMPTY);
        String platformVersionFromEnv = env.getOrDefault("PLATFORM", platformVersionFromProperties);
        String platformVersion = DWApplicationConfigUtils.getProperty("CUSTOM_PLATFORM", platformVersionFromEnv);

        if (StringUtils.isBlank(platformVersion)) {
            return;
        }

        String applicationVersionFromProperties = DWApplicationConfigUtils.getProperty("SMALLVERSION", StringUtils.EMPTY);
        String applicationVersionFromEnv = env.getOrDefault("SMALLVERSION", applicationVersionFromProperties);
        String applicationVersion = DWApplicationConfigUtils.getProperty("CUSTOM_SMALLVERSION", applicationVersionFromEnv);
        if (StringUtils.isBlank(applicationVersion)) {
            return;
        }

        // set Environment
        if (configCenterUrl.contains("test") || configCenterUrl.contains("dev")) {
            System.setProperty("env", "dev");
            System.setProperty("dev_meta", configCenterUrl);
        } else {
            System.setProperty("env", "pro");
            System.setProperty("pro_meta", configCenterUrl);
        }

        // These are the properties the started-event log prints.
        System.setProperty("configCenterUrl", configCenterUrl);
        System.setProperty("app.id", appId);
        System.setProperty("platform.version", platformVersion);
        System.setProperty("application.version", applicationVersion);
        System.setProperty("group.app.id", configGroup);
        System.setProperty("group.version", "default");

        // set parameters for apollo init for each client instance
        System.setProperty("apollo.loadConfigQPS", "20000");

        // Group config is forced off when no group is named, even if isGroupConfigOn was true.
        if (StringUtils.isBlank(configGroup)) {
            isGroupConfigOn = "false";
        }

        // init apollo client instance
        pool.init(ConfigPolicy.fromString(configPolicy), Boolean.valueOf(isRemoteConfigOn), Boolean.valueOf(isGroupConfigOn));
    }

}
