package com.drarenor.app.common;

import com.drarenor.app.common.config.ConfigPool;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Static helpers that resolve a config folder per layer, and per module, through DWPathUtils, then
 * read a named properties file from the shared ConfigPool.
 */
public class DWPropertiesUtils {

	/**
	 * Package-private constructor; every member is static.
	 */
	DWPropertiesUtils() {
	};

	/**
	 * 作用：ConfigPool实例
	 */
	private static ConfigPool pool = ConfigPool.getInstance();

	/**
	 * 作用：读取配置文件
	 * 
	 * @param inputStream 配置文件输入流
	 * @return Properties 配置文件
	 * @throws IOException
	 */
	public static Properties getProperties(InputStream inputStream) throws IOException {
		// 1建立返回变量，并赋值
		Properties properties = new Properties();
		// Reads the standard key=value format. The stream is neither closed here nor buffered, so
		// the caller keeps ownership of it.
		properties.load(inputStream);
		// 2返回结果
		return properties;
	}

	/**
	 * 作用：获得配置文件
	 * 
	 * @param path           配置文件夹
	 * @param propertiesName 配置文件名称
	 * @return Properties 配置文件
	 */
	public static Properties getProperties(String path, String propertiesName) {
		// Every file lookup in this class funnels through the shared pool. The returned object may
		// be null, and each caller checks for that.
		return pool.getProperties(path, propertiesName);
	}

	/**
	 * 作用：获得配置项（search configuartion according to key）
	 * 
	 * @param path           配置文件夹
	 * @param propertiesName 配置文件名称
	 * @param key            索引
	 * @return String 结果
	 */
	public static String getProperty(String path, String propertiesName, String key) {
		return getProperty(path, propertiesName, key, null);
	}

	/**
	 * 作用：获得配置项（search configuartion according to key）
	 * 
	 * @param path           配置文件夹
	 * @param propertiesName 配置文件名称
	 * @param key            配置索引
	 * @param defaultValue   配置默认值
	 * @return String 结果
	 */
	public static String getProperty(String path, String propertiesName, String key, String defaultValue) {
		// 1初始化返回结果
		String result = defaultValue;

		// 2通过索引查询
		Properties properties = getProperties(path, propertiesName);
		// containsKey distinguishes an absent key from one whose value is present. A key set to an
		// empty value returns "" rather than the default, which lets a higher layer mask a lower
		// one with an empty value.
		if (properties != null && properties.containsKey(key)) {
			result = properties.getProperty(key);
		}

		// 3返回结果
		return result;
	}

	/**
	 * 作用：获得系统配置文件
	 * 
	 * @param propertiesName 配置文件名称
	 * @return Properties 系统配置文件
	 */
	public static Properties getPlatformProperties(String propertiesName) {
		// Platform layer: the lowest-priority source in DWApplicationConfigUtils' merge and lookup
		// order.
		String path = DWPathUtils.getPlatformConfPath();
		return getProperties(path, propertiesName);
	}

	/**
	 * 作用：获得系统配置项（search configuartion according to key）
	 * 
	 * @param propertiesName 配置文件
	 * @param key 配置索引
	 * @return String 配置结果
	 */
	public static String getPlatformProperty(String propertiesName, String key) {
		return getPlatformProperty(propertiesName, key, null);
	}

	/**
	 * 作用：获得系统配置项（search configuartion according to key）
	 * 
	 * @param propertiesName 配置文件
	 * @param key 配置索引
	 * @param defaultValue 配置默认值
	 * @return String 配置结果
	 */
	public static String getPlatformProperty(String propertiesName, String key, String defaultValue) {
		String path = DWPathUtils.getPlatformConfPath();
		return getProperty(path, propertiesName, key, defaultValue);
	}

	/**
	 * 作用：获得系统模块配置文件
	 * 
	 * @param propertiesName 配置文件名称
	 * @param moduleName     模块名称
	 * @return Properties 系统模块配置文件
	 */
	public static Properties getPlatformModuleProperties(String propertiesName, String moduleName) {
		// Module variants resolve a folder per module name, keeping module files apart from the
		// layer's main file. The same pattern repeats for each layer below.
		String path = DWPathUtils.getPlatformModuleConfPath(moduleName);
		return getProperties(path, propertiesName);
	}

	/**
	 * 作用：获得系统模块配置项（search configuartion according to key）
	 * 
	 * @param propertiesName 配置文件
	 * @param moduleName     模块名称
	 * @param key            配置索引
	 * @return String 配置结果
	 */
	public static String getPlatformModuleProperty(String propertiesName, String moduleName, String key) {
		return getPlatformModuleProperty(propertiesName, moduleName, key, null);
	}

	/**
	 * 作用：获得系统模块配置项（search configuartion according to key）
	 * 
	 * @param propertiesName 配置文件
	 * @param moduleName     模块名称
	 * @param key            配置索引
	 * @param defaultValue   配置默认值
	 * @return String 配置结果
	 */
	public static String getPlatformModuleProperty(String propertiesName, String moduleName, String key,
			String defaultValue) {
		String path = DWPathUtils.getPlatformModuleConfPath(moduleName);
		return getProperty(path, propertiesName, key, defaultValue);
	}

	/**
	 * 作用：获得应用配置文件
	 * 
	 * @param propertiesName 配置文件名称
	 * @return Properties 应用配置文件
	 */
	public static Properties getApplicationProperties(String propertiesName) {
		// Application layer: overrides the platform layer and is overridden by the industry layer.
		String path = DWPathUtils.getApplicationConfPath();
		return getProperties(path, propertiesName);
	}

	/**
	 * 作用：获得应用配置项（search configuartion according to key）
	 * 
	 * @param propertiesName 配置文件名称
	 * @param key            配置索引
	 * @return String 配置结果
	 */
	public static String getApplicationProperty(String propertiesName, String key) {
		return getApplicationProperty(propertiesName, key, null);
	}

	/**
	 * 作用：获得应用配置项（search configuartion according to key）
	 * 
	 * @param propertiesName 配置文件名称
	 * @param key            配置索引
	 * @param defaultValue   配置默认值
	 * @return String 配置结果
	 */
	public static String getApplicationProperty(String propertiesName, String key, String defaultValue) {
		String path = DWPathUtils.getApplicationConfPath();
		return getProperty(path, propertiesName, key, defaultValue);
	}

	/**
	 * 作用：获得应用模块配置文件
	 * 
	 * @param propertiesName 配置文件名称
	 * @param moduleName     模块名称
	 * @return Properties 应用模块配置文件
	 */
	public static Properties getApplicationModuleProperties(String propertiesName, String moduleName) {
		String path = DWPathUtils.getApplicationModuleConfPath(moduleName);
		return getProperties(path, propertiesName);
	}

	/**
	 * 作用：获得应用模块配置项（search configuartion according to key）
	 * 
	 * @param propertiesName 配置文件名称
	 * @param moduleName     模块名称
	 * @param key            配置索引
	 * @return String 配置结果
	 */
	public static String getApplicationModuleProperty(String propertiesName, String moduleName, String key) {
		return getApplicationModuleProperty(propertiesName, moduleName, key, null);
	}

	/**
	 * 作用：获得应用模块配置项（search configuartion according to key）
	 * 
	 * @param propertiesName 配置文件名称
	 * @param moduleName     模块名称
	 * @param key            配置索引
	 * @param defaultValue   配置默认值
	 * @return String 配置结果
	 */
	public static String getApplicationModuleProperty(String propertiesName, String moduleName, String key,
			String defaultValue) {
		String path = DWPathUtils.getApplicationModuleConfPath(moduleName);
		return getProperty(path, propertiesName, key, defaultValue);
	}
	
	/**
	 * 作用：获得行业配置文件
	 * 
	 * @param propertiesName 配置文件名称
	 * @return Properties 行业配置文件
	 */
	public static Properties getIndustryProperties(String propertiesName) {
		// Industry layer: sits between the application and customization layers in priority.
		String path = DWPathUtils.getIndustryConfPath();
		return getProperties(path, propertiesName);
	}

	/**
	 * 作用：获得行业配置项（search configuartion according to key）
	 * 
	 * @param propertiesName 配置文件名称
	 * @param key            配置索引
	 * @return String 配置结果
	 */
	public static String getIndustryProperty(String propertiesName, String key) {
		return getIndustryProperty(propertiesName, key, null);
	}

	/**
	 * 作用：获得行业配置项（search configuartion according to key）
	 * 
	 * @param propertiesName 配置文件名称
	 * @param key            配置索引
	 * @param defaultValue   配置默认值
	 * @return String 配置结果
	 */
	public static String getIndustryProperty(String propertiesName, String key, String defaultValue) {
		String path = DWPathUtils.getIndustryConfPath();
		return getProperty(path, propertiesName, key, defaultValue);
	}

	/**
	 * 作用：获得行业模块配置文件
	 * 
	 * @param propertiesName 配置文件名称
	 * @param moduleName     模块名称
	 * @return Properties 行业模块配置文件
	 */
	public static Properties getIndustryModuleProperties(String propertiesName, String moduleName) {
		String path = DWPathUtils.getIndustryModuleConfPath(moduleName);
		return getProperties(path, propertiesName);
	}

	/**
	 * 作用：获得行业模块配置项（search configuartion according to key）
	 * 
	 * @param propertiesName 配置文件名称
	 * @param moduleName     模块名称
	 * @param key            配置索引
	 * @return String 配置结果
	 */
	public static String getIndustryModuleProperty(String propertiesName, String moduleName, String key) {
		return getIndustryModuleProperty(propertiesName, moduleName, key, null);
	}

	/**
	 * 作用：获得行业模块配置项（search configuartion according to key）
	 * 
	 * @param propertiesName 配置文件名称
	 * @param moduleName     模块名称
	 * @param key            配置索引
	 * @param defaultValue   配置默认值
	 * @return String 配置结果
	 */
	public static String getIndustryModuleProperty(String propertiesName, String moduleName, String key,
			String defaultValue) {
		String path = DWPathUtils.getIndustryModuleConfPath(moduleName);
		return getProperty(path, propertiesName, key, defaultValue);
	}
	
	/**
	 * 作用：获得客户配置文件
	 * 
	 * @param propertiesName 配置文件名称
	 * @return Properties 客户配置文件
	 */
	public static Properties getCustomizationProperties(String propertiesName) {
		// Customization layer: highest priority. DWApplicationConfigUtils checks it first and
		// merges it last.
		String path = DWPathUtils.getCustomizationConfPath();
		return getProperties(path, propertiesName);
	}

	/**
	 * 作用：获得客户配置项（search configuartion according to key）
	 * 
	 * @param propertiesName 配置文件名称
	 * @param key            配置索引
	 * @return String 配置结果
	 */
	public static String getCustomizationProperty(String propertiesName, String key) {
		return getCustomizationProperty(propertiesName, key, null);
	}

	/**
	 * 作用：获得客户配置项（search configuartion according to key）
	 * 
	 * @param propertiesName 配置文件名称
	 * @param key            配置索引
	 * @param defaultValue   配置默认值
	 * @return String 配置结果
	 */
	public static String getCustomizationProperty(String propertiesName, String key, String defaultValue) {
		String path = DWPathUtils.getCustomizationConfPath();
		return getProperty(path, propertiesName, key, defaultValue);
	}

	/**
	 * 作用：获得客户模块配置文件
	 * 
	 * @param propertiesName 配置文件名称
	 * @param moduleName     模块名称
	 * @return Properties 客户模块配置文件
	 */
	public static Properties getCustomizationModuleProperties(String propertiesName, String moduleName) {
		String path = DWPathUtils.getCustomizationModuleConfPath(moduleName);
		return getProperties(path, propertiesName);
	}

	/**
	 * 作用：获得客户模块配置项（search configuartion according to key）
	 * 
	 * @param propertiesName 配置文件名称
	 * @param moduleName     模块名称
	 * @param key            配置索引
	 * @return String 配置结果
	 */
	public static String getCustomizationModuleProperty(String propertiesName, String moduleName, String key) {
		return getCustomizationModuleProperty(propertiesName, moduleName, key, null);
	}

	/**
	 * 作用：获得客户模块配置项（search configuartion according to key）
	 * 
	 * @param propertiesName 配置文件名称
	 * @param moduleName     模块名称
	 * @param key            配置索引
	 * @param defaultValue   配置默认值
	 * @return String 配置结果
	 */
	public static String getCustomizationModuleProperty(String propertiesName, String moduleName, String key,
			String defaultValue) {
		String path = DWPathUtils.getCustomizationModuleConfPath(moduleName);
		return getProperty(path, propertiesName, key, defaultValue);
	}
	
}
