/*
 * Hooks the simplified mode into Spring Boot's startup by listening for the starting and started
 * events, and does nothing unless the dap.enableSimplifiedMode switch is on. On the starting
 * event, before any Spring Environment exists, it turns on classpath path mode and registers the
 * business extension layers. It then builds the global ConfigPool from local configuration. When
 * the config center URL, app ID, platform version and application version all resolve, it sets
 * Apollo-related system properties and initialises the pool. The started event then logs the pool
 * and those properties.
 */
package com.drarenor.app.event.simplified;

import com.drarenor.app.autoconfigurer.simplified.condition.DWSimplifiedModeCondition;
import com.drarenor.app.common.DWPathUtils;
import com.drarenor.app.common.DWSimplifiedApplicationConfigUtils;
import com.drarenor.app.common.config.ConfigPolicy;
import com.drarenor.app.common.config.ConfigPool;
import com.drarenor.app.common.config.local.DWSimplifiedLocalReader;
import com.drarenor.resource.simplified.DWSimplifiedResourceManager;
import com.drarenor.resource.simplified.utils.DWSimplifiedResourceUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.boot.context.event.ApplicationStartingEvent;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.event.SmartApplicationListener;
import org.springframework.core.Ordered;

/**
 * 监听SpringBoot生命周期
 */
public class DWSimplifiedApolloApplicationListener implements SmartApplicationListener {

	public DWSimplifiedApolloApplicationListener() {
	}

	@Override
	public boolean supportsEventType(Class<? extends ApplicationEvent> eventType) {
		// Only these two lifecycle events reach onApplicationEvent; the source type is not
		// restricted.
		return ApplicationStartingEvent.class.isAssignableFrom(eventType)
				|| ApplicationStartedEvent.class.isAssignableFrom(eventType);
	}

	@Override
	public boolean supportsSourceType(Class<?> sourceType) {
		return true;
	}
	
	/**
	 * Handle an application event.
	 * @param event the event to respond to
	 */
	@Override
	public void onApplicationEvent(ApplicationEvent event) {
		// only an application started in simplified mode (dap.enableSimplifiedMode) is set up here
		if (!DWSimplifiedModeCondition.isSimplifiedMode()) {
			return;
		}
		if (event instanceof ApplicationStartingEvent) {
			Log log = LogFactory.getLog(DWSimplifiedApolloApplicationListener.class);
			log.info("***DAP Simplified Mode starting...");

			// 1. 业务扩展层辨别，并启用classpath目录的读取支持
			this.initBusinessInfo();
			// 2. 初始化配置池
			this.initConfigPool();
		} else if (event instanceof ApplicationStartedEvent) {
			Log log = LogFactory.getLog(DWSimplifiedApolloApplicationListener.class);
			log.info("***DAP Simplified Mode started.");
			
			ConfigPool pool = ConfigPool.getInstance();
			log.info(pool);
			// These are the system properties initConfigPool sets; each prints empty when setup
			// stopped before setting them.
			log.info("config center url: " + System.getProperty("configCenterUrl", ""));
			log.info("config center app ID: " + System.getProperty("app.id", ""));
			log.info("platform version: " + System.getProperty("platform.version", ""));
			log.info("application version: " + System.getProperty("application.version", ""));
			log.info("config center group app ID: " + System.getProperty("group.app.id", ""));
			
		}
	}

	@Override
	public int getOrder() {
		// Ordered.HIGHEST_PRECEDENCE + 18 is a very small number, so this listener runs ahead of
		// listeners with default or lower-priority order.
		return Ordered.HIGHEST_PRECEDENCE + 18;
	}

	/**
	 * 启用classpath模式并初始化业务扩展层
	 */
	private void initBusinessInfo() {
    	DWPathUtils.enableClassPathMode();

		String extensionLayersString = getExtensionLayersString();
		DWSimplifiedResourceUtils.initBusinessExtensionLayers(extensionLayersString);
	}
	
	/**
	 * Resolves the extension layers in this order: the key in a classpath application.properties,
	 * then the system property, then the environment variable with dots, then with underscores. An
	 * empty value counts as missing, and null is returned when none is set.
	 */
	public static String getExtensionLayersString() {
		String extensionLayersString = null;
		String layerKey = "dap.app.extension.layers";
		String relaxLayerKey = "dap_app_extension_layers";
		try {
			// application.properties 可能不存在，读取失败时仅记录日志
			URL url = DWSimplifiedApolloApplicationListener.class.getClassLoader().getResource("application.properties");
			if( null != url ) {
				try(InputStream propertyStream= url.openStream()){
					Properties applicationProperties = new Properties();
					applicationProperties.load(propertyStream);
					extensionLayersString = applicationProperties.getProperty(layerKey);
				}
			}
		}catch(Exception e) {
			Log log = LogFactory.getLog(DWSimplifiedApolloApplicationListener.class);
			log.error( String.format("initBusinessInfo(get %s from application.properties) failed!", layerKey), e);
		}
		if( extensionLayersString == null || extensionLayersString.isEmpty() ) {
			extensionLayersString=System.getProperty(layerKey);
		}
		
		// 环境变量：先使用点的写法，再使用底线写法
		if( extensionLayersString == null || extensionLayersString.isEmpty() ) {
			extensionLayersString=System.getenv(layerKey);
			if( extensionLayersString == null || extensionLayersString.isEmpty() ) {
				extensionLayersString=System.getenv(relaxLayerKey);
			}
		}
		return extensionLayersString;
	}

	/**
	 * 初始化配置池：装载本地配置，远端配置参数齐全时设定 Apollo 相关系统属性
	 */
	private void initConfigPool() {
    	DWSimplifiedResourceManager.suspendCheckStatus();
		// The new pool becomes the shared instance right away, so ConfigPool.getInstance returns
		// it even when a required parameter below is missing.
		ConfigPool pool = new ConfigPool(new DWSimplifiedLocalReader() );
		ConfigPool.setInstance(pool);

		// 读取[dap_]标签参数
		Properties localProperties = DWSimplifiedApplicationConfigUtils.getProperties();
		
		String configCenterUrl=localProperties.getProperty("configCenterUrl", "");
		String configPolicy = localProperties.getProperty("configPolicy", "local_first");
		String isRemoteConfigOn = localProperties.getProperty("isRemoteConfigOn", "false");
		String isGroupConfigOn = localProperties.getProperty("isGroupConfigOn", "false");
		String configGroup= localProperties.getProperty("configGroup", "");

		// Without a config center URL nothing remote is configured: no system properties are set
		// and pool.init is not reached.
		if (StringUtils.isBlank(configCenterUrl)) {
			return;
		}

		// 优先级：CUSTOM_ 参数 > 环境变量 > 本地参数
		Map<String, String> env = System.getenv();
		String appIdFromProperties = localProperties.getProperty("APPIMAGENAME", "");
		String appIdFromEnv = env.getOrDefault("APPIMAGENAME", appIdFromProperties);
		// Each value is taken from a local CUSTOM_ key, else the environment variable, else the
		// plain local key. For example, with APPIMAGENAME=a locally, APPIMAGENAME=b in the
		// environment and no CUSTOM_APPIMAGENAME, the app ID is b. A blank result stops the setup.
		String appId = localProperties.getProperty("CUSTOM_APPIMAGENAME", appIdFromEnv);
		if (StringUtils.isBlank(appId)) {
			return;
		}

		String platformVerionFromProperties = localProperties.getProperty("PLATFORM", "");
		String platformVerionFromEnv = env.getOrDefault("PLATFORM", platformVerionFromProperties);
		String platformVerion = localProperties.getProperty("CUSTOM_PLATFORM", platformVerionFromEnv);
		if (StringUtils.isBlank(platformVerion)) {
			return;
		}

		String applicationVersionFromProperties = localProperties.getProperty("SMALLVERSION", "");
		String applicationVersionFromEnv = env.getOrDefault("SMALLVERSION", applicationVersionFromProperties);
		String applicationVersion = localProperties.getProperty("CUSTOM_SMALLVERSION", applicationVersionFromEnv);
		if (StringUtils.isBlank(applicationVersion)) {
			return;
		}

		/** 
		 * 设定 Apollo 相关系统属性
		 */
		if( configCenterUrl.contains("test") || configCenterUrl.contains("dev") ){
			System.setProperty("env", "dev");
			System.setProperty("dev_meta", configCenterUrl);
		}else {
			System.setProperty("env", "pro");
			System.setProperty("pro_meta", configCenterUrl);
		}

		System.setProperty("configCenterUrl", configCenterUrl);
		System.setProperty("app.id", appId);
		System.setProperty("platform.version", platformVerion);
		System.setProperty("application.version", applicationVersion);
		System.setProperty("group.app.id", configGroup);

		System.setProperty("group.version", "default");

		System.setProperty("apollo.loadConfigQPS", "20000");
		// Group configuration is switched off whenever no configGroup is given, whatever
		// isGroupConfigOn says.
		if(StringUtils.isBlank(configGroup)) {
			isGroupConfigOn = "false";
		}

		// Boolean.valueOf treats only "true" in any letter case as true, so the "false" defaults
		// leave remote and group configuration off.
		pool.init(ConfigPolicy.fromString( configPolicy ), Boolean.valueOf( isRemoteConfigOn), Boolean.valueOf( isGroupConfigOn ));
    	DWSimplifiedResourceManager.resumeCheckStatus();
	}
}
