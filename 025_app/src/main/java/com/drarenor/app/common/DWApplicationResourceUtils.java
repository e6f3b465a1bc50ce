/*
 * Picks a resource from the customization layer first, then industry, then application. Files fall
 * through when they do not exist on disk, and strings fall through when the lookup returns null.
 */
package com.drarenor.app.common;

import java.io.File;

/**
 * 
 * 分层读取资源：
 *  客製版(优先级高)
 *  行业版
 *  应用程序(优先级低)
 */
public class DWApplicationResourceUtils {
	
	DWApplicationResourceUtils(){}
	
	public static File getResource(String resourceName) {
		File result = null;
		result = DWResourceUtils.getCustomizationResource(resourceName);
		// The per-layer getters always build a File object, so existence is checked here. If no
		// layer has the resource, the non-existent application File is returned.
		if(!result.exists()) {
			result = DWResourceUtils.getIndustryResource(resourceName);
		}
		if(!result.exists()) {
			result = DWResourceUtils.getApplicationResource(resourceName);
		}
		
		return result;
	}
	
	public static String getResourceString(String resourceName) {
		String result = null;
		result = DWResourceUtils.getCustomizationResourceString(resourceName);
		// Null means the file was missing or could not be read. The application layer's string
		// comes from ConfigPool rather than from disk.
		if(result == null) {
			result = DWResourceUtils.getIndustryResourceString(resourceName);
		}
		if(result == null) {
			result = DWResourceUtils.getApplicationResourceString(resourceName);
		}
		return result;
	}
	
}
