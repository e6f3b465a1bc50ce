/*
 * Resolves configuration values from layered property sources, and serves as a Spring placeholder
 * configurer so that ${...} placeholders use the same lookup. getProperty checks the adapter,
 * customization, industry, application and platform sources in that order and returns the first
 * non-null value. getProperties instead merges the platform, application, industry and
 * customization layers, so later layers overwrite keys from earlier ones. The isClosed* helpers
 * read single keys through getProperty to decide whether the database, schedule, cache, tracing
 * and EAI auto-registration are switched off.
 */
package com.drarenor.app.common;

import java.util.Properties;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

/***
 * 
 * 分层读取配置档：adapter、客製、行业、应用程序、平台
 * 依序寻找，先找到者优先
 */
public class DWApplicationConfigUtils extends PropertyPlaceholderConfigurer {

	/* 配置档类型 */
	private final static String PLATORM_CONFIG_PROPERTIES = "platform";
	private final static String APPLICATION_CONFIG_PROPERTIES = "application";
	
	private final static String KEY_FALSE = "false";
	
	@Override
	public int getOrder() {
		// A low order value makes Spring run this configurer ahead of other ordered bean factory
		// post-processors that have higher order values.
		return -1000;
	}
	
	public static Properties getProperties() {
		Properties result = new Properties();
		//读取平台配置档资料
		Properties properties = DWPropertiesUtils.getPlatformProperties(PLATORM_CONFIG_PROPERTIES);
		if (properties != null) {
			// Each putAll overwrites keys already present, so a key set in both platform and
			// customization ends up with the customization value.
			result.putAll(properties);
		}
		
		//读取应用程序企业配置档资料
		properties = DWPropertiesUtils.getApplicationProperties(APPLICATION_CONFIG_PROPERTIES);
		if (properties != null) {
			result.putAll(properties);
		}
		
		//读取应用程序行业配置档资料
		properties = DWPropertiesUtils.getIndustryProperties(APPLICATION_CONFIG_PROPERTIES);
		if (properties != null) {
			result.putAll(properties);
		}
		
		//读取应用程序客製配置档资料
		properties = DWPropertiesUtils.getCustomizationProperties(APPLICATION_CONFIG_PROPERTIES);
		if (properties != null) {
			result.putAll(properties);
		}
		return result;
	}
	
	public static String getProperty(String key) {
		return getProperty(key, null);
	}
	
	public static String getProperty(String key, String defaultValue) {
		String result = defaultValue;
		//初始化寻找参数值
		String searchValue = null;
		
		//1.加载adapter配置档资料
		searchValue = DWPropertiesUtils.getProperty("${adapterPath}", "${adapterProperties}", key, defaultValue);
		if (searchValue != null) {
			return searchValue;
		}
		
		//2.读取应用程序客製配置档资料
		searchValue = DWPropertiesUtils.getCustomizationProperty(APPLICATION_CONFIG_PROPERTIES, key);
		if (searchValue != null) {
			return searchValue;
		}
		
		//3.读取应用程序行业配置档资料
		searchValue = DWPropertiesUtils.getIndustryProperty(APPLICATION_CONFIG_PROPERTIES, key);
		if (searchValue != null) {
			return searchValue;
		}
		
		//4.加载应用程序main配置档资料
		searchValue = DWPropertiesUtils.getApplicationProperty(APPLICATION_CONFIG_PROPERTIES, key);
		if (searchValue != null) {
			return searchValue;
		}
		
		//5.加载平台应用配置档资料
		searchValue = DWPropertiesUtils.getPlatformProperty(PLATORM_CONFIG_PROPERTIES, key);
		if (searchValue != null) {
			return searchValue;
		}

		// Reached only when every layer returned null, so the caller's default (possibly null) is
		// returned.
		return result;
	}
	
	/**
	 * 依分层配置档取得占位符的值
	 */
	@Override
	protected String resolvePlaceholder(String placeholder, Properties props) {
		// The props Spring collected are ignored. A placeholder missing from every layer resolves
		// to null.
		return getProperty(placeholder);
	}

	/***
	 * 附加方法-依 properties 是否设定为不启动对应服务提供的设置档参数
	 * @return：获取是否注销数据库真值
	 */
	public static boolean isClosedDB() {
		boolean result = false;
		// --> 未设定 dbUrl 时视为关闭数据库
		String dbUrl = getProperty("dbUrl");
		// A missing value, or one that is only whitespace, marks the database as closed.
		if(dbUrl == null || dbUrl.trim().equals("")) {
			result = true;
		}
		return result;
	}
	
	public static boolean isClosedSchedule() {
		boolean result = false;
		// A closed database forces the schedule closed, whatever scheduleEnabled says.
		if(isClosedDB()) return true;
		
		// --> scheduleEnabled 未设定或为 false 时视为关闭定时程序
		String scheduleEnabled = getProperty("scheduleEnabled", KEY_FALSE);
		// The comparison is exact and case-sensitive: a missing key or the literal "false" closes
		// the schedule, while "FALSE" or any other value leaves it open.
		if(scheduleEnabled.equals(KEY_FALSE)) {
			result = true;
		}
		return result;
	}
	
	public static boolean isClosedCache() {
		boolean result = false;
		// --> 未设定 redis 主机时视为关闭缓存
		String redisHost = getProperty("spring.data.redis.host");
		if(redisHost == null || redisHost.trim().equals("")) {
			result = true;
		}
		return result;
	}
	
	public static boolean isClosedTracing() {
		boolean result = false;
		// --> dwTracingEnabled 设为 false 时关闭追踪
		String dwTracingEnabled = getProperty("dwTracingEnabled");
		// --> 未设定 dwTracingServerUrl 时关闭追踪
		String dwTracingServerUrl = getProperty("dwTracingServerUrl");
		// Either condition alone closes tracing. A missing dwTracingEnabled does not close
		// tracing, but a missing or blank server URL does.
		if(dwTracingEnabled != null && dwTracingEnabled.equals(KEY_FALSE)) {
			result = true;
		}
		if(dwTracingServerUrl == null || dwTracingServerUrl.trim().equals("")) {
			result = true;
		}
		return result;
	}
	
	public static boolean isClosedEAIAutoRegistration() {
		boolean result = false;
		// --> 未设定 eaiAutoRegistrationEnable 时视为关闭自动注册
		String enable = getProperty("eaiAutoRegistrationEnable");
		if(enable != null && !enable.trim().equals("")) {
			// Boolean.valueOf matches "true" ignoring case, so "TRUE" enables registration while
			// values such as "yes" or "1" parse as false and close it.
			result = (!Boolean.valueOf(enable));
		}else {
			result = true;
		}
		return result;
	}
	
}
