/*
 * Merges four layers of properties (platform, application, industry, customization) read through
 * DWPropertiesUtils, and serves them to Spring placeholder resolution and to static on/off checks.
 * getProperties copies the layers in that order, so later layers overwrite earlier ones.
 * getProperty searches the same layers in reverse order and stops at the first value it finds, so
 * both methods give the same layer the final say. The isClosed methods read single keys and decide
 * whether the database, scheduling, cache, tracing or EAI auto-registration is switched off.
 */
package com.drarenor.app.common;

import java.util.Properties;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

public class DWApplicationConfigUtils extends PropertyPlaceholderConfigurer {
	
	private static final String PLATORM_CONFIG_PROPERTIES = "platform";
	private static final String APPLICATION_CONFIG_PROPERTIES = "application";
	private static final String KEY_FALSE = "false";
	
	@Override
	public int getOrder() {
	    // Spring applies ordered post-processors from the lowest order value up, so -1000 places
	    // this configurer ahead of those with higher values.
	    return -1000;
	}
	
	/**
	 * 作用：合并配置属性
	 * @return Properties
	 */
	public static Properties getProperties() {
		// 1建立新的项目配置属性
		Properties result = new Properties();
		
		// 2依次设置属性
		// a. 平台通用配置
		Properties platformProperties = DWPropertiesUtils.getPlatformProperties(PLATORM_CONFIG_PROPERTIES);
		// A layer that returns null is skipped. putAll replaces keys that already exist, so a key
		// set in both the platform and the customization layer ends up with the customization
		// value.
		if (platformProperties != null) {
			result.putAll(platformProperties);
		}
		
		// b. 应用匹配配置
		Properties applicationProperties = DWPropertiesUtils.getApplicationProperties(APPLICATION_CONFIG_PROPERTIES);
		if (applicationProperties != null) {
			result.putAll(applicationProperties);
		}
		
		// c. 行业差异配置
		Properties industryProperties = DWPropertiesUtils.getIndustryProperties(APPLICATION_CONFIG_PROPERTIES);
	    if (industryProperties != null) {
	    	result.putAll(industryProperties);
	    }
		
		// d. 客户差异配置
	    Properties customizationProperties = DWPropertiesUtils.getCustomizationProperties(APPLICATION_CONFIG_PROPERTIES);
	    if (customizationProperties != null) {	    	
	    	result.putAll(customizationProperties);
	    }
	    
		// 3返回项目配置属性
		return result;
	}
	
	/**
	 * 作用：获得匹配属性
	 * @param key 属性key
	 * @return String
	 */
	public static String getProperty(String key) {
		return getProperty(key, null);		
	}
	
	/**
	 * 作用：获得匹配属性
	 * @param key 属性key
	 * @param defaultValue 找不到时的默认值
	 * @return String
	 */
	public static String getProperty(String key, String defaultValue) {
		// The default is returned only when all four layers return null. If the key is in both the
		// application and the customization layer, the customization value is returned.
		String result = defaultValue;
		String searchValue = null;
		
		// 1 查询是客户是否有特殊要求
		searchValue = DWPropertiesUtils.getCustomizationProperty(APPLICATION_CONFIG_PROPERTIES, key);
		if (searchValue != null) {
			return searchValue;
		}
		
		// 2 查询是行业是否有特殊要求
		searchValue = DWPropertiesUtils.getIndustryProperty(APPLICATION_CONFIG_PROPERTIES, key);
		if (searchValue != null) {
			return searchValue;
		}
		
		// 3 查询应用是否有特殊要求
		searchValue = DWPropertiesUtils.getApplicationProperty(APPLICATION_CONFIG_PROPERTIES, key);
		if (searchValue != null) {
			return searchValue;
		}
		
		// 4 查询平台通用配置
		searchValue = DWPropertiesUtils.getPlatformProperty(PLATORM_CONFIG_PROPERTIES, key);
		if (searchValue != null) {
			return searchValue;
		}
		
		// 5 返回默认值
		return result;
	}
	
	@Override
	protected String resolvePlaceholder(String placeholder, Properties props) {
		// The Properties that Spring passes in are not consulted. The result is null when no layer
		// defines the placeholder.
		return getProperty(placeholder);
	}
	
	/**
	 * 作用：判断是否需要关闭db访问
	 */
	public static boolean isClosedDB() {
		boolean result = false;
		
		// 1取出db url参数
		String dbUrl = DWApplicationConfigUtils.getProperty("dbUrl");
		
		// 2 判断数据
		if (dbUrl == null || dbUrl.trim().equals("")) {
			// A missing dbUrl, or one that is only whitespace, counts as no database.
			result = true;
		}
		
		// 3 返回结果
		return result;
	}
	
	/**
	 * 作用：判断是否需要关闭定时排程
	 */
	public static boolean isClosedSchedule() {
		boolean result = false;
		
		// 1当没有数据库时，一定关闭schedule
		if (isClosedDB()) return true;
		
		// 2当数据库存在时
		// a. 获取关于是否开启定时排程的配置
		String scheduleEnabled = DWApplicationConfigUtils.getProperty("scheduleEnabled", KEY_FALSE);
        
		// b. 判断是否开启定时排程
		if (scheduleEnabled.equals(KEY_FALSE)) {
        	// A missing key defaults to "false", so scheduling stays closed unless the key is set.
        	// The comparison is exact and case-sensitive, so the value "FALSE" opens it.
        	result = true;
		}
		
		// 3 返回结果
		return result;
	}
	
	/**
	 * 作用：判断是否需要关闭redis访问
	 */
	public static boolean isClosedCache() {
		boolean result = false;
		
		// 1. 取出redis ip参数
		String redisHost = DWApplicationConfigUtils.getProperty("spring.data.redis.host");
		
		// 2. 判断数据
		if (redisHost == null || redisHost.trim().equals("")) {
			result = true;
		}
		
		// 3. 返回结果
		return result;
	}
	
	/**
	 * 作用：判断是否需要关闭tracing
	 */
	public static boolean isClosedTracing() {
		boolean result = false;
		
		// 1 取出相关参数
		String dwTracingEnabled = DWApplicationConfigUtils.getProperty("dwTracingEnabled");
		String dwTracingServerUrl = DWApplicationConfigUtils.getProperty("dwTracingServerUrl");
		
		// 2 索引开启开关
		if (dwTracingEnabled != null && dwTracingEnabled.equals(KEY_FALSE)) {
			// Either condition alone closes tracing. A missing enabled flag does not close it, but
			// a blank server URL does.
			result = true;
		}
		
		// 3 索引服务器地址
		if (dwTracingServerUrl == null || dwTracingServerUrl.trim().equals("")) {
			result = true;
		}
		
		// 4 返回结果
		return result;
	}
	
	/**
	 * 作用：判断EAI自动注册功能是否关闭
	 */
	public static boolean isClosedEAIAutoRegistration() {
		boolean result = false;
		
		// 1 取出相关参数
		String enable = DWApplicationConfigUtils.getProperty("eaiAutoRegistrationEnable");
		
		// 2 判断禁用状态
		if (enable != null && !enable.trim().equals("")) {
			// Boolean.valueOf returns true only for "true", ignoring case. The value is not
			// trimmed, so " true" or "yes" closes the feature.
			result = !Boolean.valueOf(enable);
		} else {
			// A missing or blank key keeps auto-registration closed.
			result = true;
		}
		
		// 3 返回结果
		return result;
	}
}
