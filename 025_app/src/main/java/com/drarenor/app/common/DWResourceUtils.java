/*
 * Maps resource names to locations under the platform, application, industry and customization
 * configuration directories, and their per-module directories, whose paths DWPathUtils supplies.
 * The File getters only build a path and never check that it exists. Most string getters read the
 * file from disk as UTF-8 text. The application and application-module string getters instead
 * return text held in ConfigPool. The layered lookup classes call these getters once per layer to
 * implement their fallback order.
 */
package com.drarenor.app.common;

import com.drarenor.app.common.config.ConfigPool;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class DWResourceUtils {
	
	DWResourceUtils(){}

	private static Log log = LogFactory.getLog(DWResourceUtils.class);
	/**
	 * The pool instance is fetched once, when this class is initialized.
	 */
	private static ConfigPool pool = ConfigPool.getInstance();
	
	public static File getResource(String path) {
		// With an empty name the path ends in a separator, which java.io.File normalizes away, so
		// the result points at the directory itself.
		return getResource(path, "");
	}
	
	public static File getResource(String path, String resourceName) {
		// Joined with the platform separator, e.g. "/opt/conf" and "app.xml" give
		// "/opt/conf/app.xml" on Unix.
		String resourcePath = path + File.separator + resourceName;
		return new File(resourcePath);
	}
	
	public static String getResourceString(String path, String resourceName) {
		//逐行读取资源文件内容，文件不存在时返回null
		String resourcePath = path + File.separator + resourceName;

		// Returning null for a missing file lets layered callers fall through to the next layer.
		if(!new File(resourcePath).exists()) return null;
		StringBuilder stringBuilder = new StringBuilder();
		try (Stream<String> stream = Files.lines(Paths.get(resourcePath), StandardCharsets.UTF_8)) {
			// Every line gets "\n" appended, so "a\r\nb" becomes "a\nb\n" and an empty file yields
			// "".
			stream.forEach(s -> stringBuilder.append(s).append("\n"));
		} catch (IOException e) {
			log.error("getResourceString failed! FileName=" + path + ", error message=" + e.getMessage());
			// A read failure is treated like a missing file, so callers fall back to the next
			// layer.
			return null;
		}
		return stringBuilder.toString();
	}
	
	public static File getPlatformResource(String resourceName) {
		String path = DWPathUtils.getPlatformConfPath();
		return getResource(path, resourceName);
	}
	
	public static String getPlatformResourceString(String resourceName) {
		String path = DWPathUtils.getPlatformConfPath();
		return getResourceString(path, resourceName);
	}
	
	public static File getPlatformModuleResource(String resourceName, String moduleName) {
		String path = DWPathUtils.getPlatformModuleConfPath(moduleName);
		return getResource(path, resourceName);
	}
	
	public static String getPlatformModuleResourceString(String resourceName, String moduleName) {
		String path = DWPathUtils.getPlatformModuleConfPath(moduleName);
		return getResourceString(path, resourceName);
	}
	
	public static File getApplicationResource(String resourceName) {
		String path = DWPathUtils.getApplicationConfPath();
		return getResource(path, resourceName);
	}
	
	public static String getApplicationResourceString(String resourceName) {
		// Served from ConfigPool instead of disk, so it need not match the file that
		// getApplicationResource points at.
		return pool.getApplicationResource(resourceName);
	}
	
	public static File getApplicationModuleResource(String resourceName, String moduleName) {
		String path = DWPathUtils.getApplicationModuleConfPath(moduleName);
		return getResource(path, resourceName);
	}
	
	public static String getApplicationModuleResourceString(String resourceName, String moduleName) {
		// Also served from ConfigPool, keyed by module name first and then resource name.
		return pool.getModuleResource(moduleName, resourceName);
	}
	
	public static File getIndustryResource(String resourceName) {
		String path = DWPathUtils.getIndustryConfPath();
		return getResource(path, resourceName);
	}
	
	public static String getIndustryResourceString(String resourceName) {
		String path = DWPathUtils.getIndustryConfPath();
		return getResourceString(path, resourceName);
	}
	
	public static File getIndustryModuleResource(String resourceName, String moduleName) {
		String path = DWPathUtils.getIndustryModuleConfPath(moduleName);
		return getResource(path, resourceName);
	}
	
	public static String getIndustryModuleResourceString(String resourceName, String moduleName) {
		String path = DWPathUtils.getIndustryModuleConfPath(moduleName);
		return getResourceString(path, resourceName);
	}
	
	public static File getCustomizationResource(String resourceName) {
		String path = DWPathUtils.getCustomizationConfPath();
		return getResource(path, resourceName);
	}
	
	public static String getCustomizationResourceString(String resourceName) {
		String path = DWPathUtils.getCustomizationConfPath();
		return getResourceString(path, resourceName);
	}
	
	public static File getCustomizationModuleResource(String resourceName, String moduleName) {
		String path = DWPathUtils.getCustomizationModuleConfPath(moduleName);
		return getResource(path, resourceName);
	}
	
	public static String getCustomizationModuleResourceString(String resourceName, String moduleName) {
		String path = DWPathUtils.getCustomizationModuleConfPath(moduleName);
		return getResourceString(path, resourceName);
	}
	
}
