/*
 * Stores the per-call SQL options by name in a HashMap.
 */
package com.drarenor.app.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * SQL options kept in a map.
 */
public class DWMapSQLOptions implements IDWSQLOptions, Serializable {

	private static final long serialVersionUID = 1L;

	private Map<String, Object> options = new HashMap<>();

	@Override
	public Object get(String name) {
		return this.options.get(name);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(String name, T defaultValue) {
		Object value = this.options.get(name);
		// A stored null counts as absent. The cast is unchecked, so a value of another type fails
		// with ClassCastException only where the caller uses it as T.
		return value == null ? defaultValue : (T) value;
	}

	@Override
	public void set(String name, Object value) {
		this.options.put(name, value);
	}
}
