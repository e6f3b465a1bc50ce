/*
 * Returns a module resource's text from the first of three layers that has it, or null when none
 * does; there is no platform layer and no default value here.
 */
package com.drarenor.app.module;

import com.drarenor.app.common.DWResourceUtils;

/**
 * 模块资源档的分层读取: 客制层、行业层的模块资源优先, 其次是应用层模块资源(经由 ConfigPool)
 */
public final class DWModuleResourceUtils {

	private DWModuleResourceUtils() {
	}

	public static String getResourceString(String resourceName, String moduleName) {
		String content = DWResourceUtils.getCustomizationModuleResourceString(resourceName, moduleName);
		if (content == null) {
			content = DWResourceUtils.getIndustryModuleResourceString(resourceName, moduleName);
		}
		if (content == null) {
			content = DWResourceUtils.getApplicationModuleResourceString(resourceName, moduleName);
		}
		return content;
	}
}
