/*
 * Declares a lookup that returns one configuration string by its key.
 */
package com.drarenor.app.adapter;

public interface ConfigAdapter {
	public String getConfig(String key);
}
