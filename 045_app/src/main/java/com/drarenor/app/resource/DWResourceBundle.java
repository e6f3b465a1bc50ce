/*
 * Static facade that passes a message code and its format arguments unchanged to
 * DWApplicationMessageResourceBundleUtils.getString and returns that text.
 */
package com.drarenor.app.resource;

/**
 * 代码化讯息的读取(同 DWApplicationMessageResourceBundleUtils.getString)
 */
public final class DWResourceBundle {

	private DWResourceBundle() {
	}

	public static String getString(String code, Object... params) {
		return DWApplicationMessageResourceBundleUtils.getString(code, params);
	}
}
