/*
 * Declares a lookup of a message by key, parameter values and locale.
 */
package com.drarenor.app.adapter;

import java.util.Locale;

public interface ResourceBundleAdapter {
	public String getMessage(String key, Object[] paraValues, Locale locale);
}
