/*
 * Looks up one key in a named properties file across the customization, industry, application and
 * platform layers, in that order. It returns the first non-null value, or the caller's default
 * when no layer has the key.
 */
package com.drarenor.app.common;

/***
 * 
 * 分层读取指定配置档：客製、行业、应用程序、平台
 * 依序寻找，先找到者优先
 */
public class DWApplicationPropertiesUtils {
	/**
	 * Only static methods are offered. The package-private constructor keeps code outside this
	 * package from creating instances.
	 */
	DWApplicationPropertiesUtils() {}
	
	public static String getProperty(String propertiesName, String key) {
		return getProperty(propertiesName, key, null);
	}
	
	public static String getProperty(String propertiesName, String key, String defaultValue) {
		String result = defaultValue;
		//初始化寻找参数值
		String searchValue = null;
		//读取应用程序客製配置档资料
		searchValue = DWPropertiesUtils.getCustomizationProperty(propertiesName, key);
		if (searchValue != null) {
			return searchValue;
		}
		
		//读取应用程序行业配置档资料
		searchValue = DWPropertiesUtils.getIndustryProperty(propertiesName, key);
		if (searchValue != null) {
			return searchValue;
		}
		
		//读取application资料夹
		searchValue = DWPropertiesUtils.getApplicationProperty(propertiesName, key);
		if (searchValue != null) {
			return searchValue;
		}
		
		//依 PROPERTIESNAME 不同读取平台配置档值
		searchValue = DWPropertiesUtils.getPlatformProperty(propertiesName, key);
		if (searchValue != null) {
			return searchValue;
		}

		// This is defaultValue, because all four layers returned null.
		return result;
	}
}
