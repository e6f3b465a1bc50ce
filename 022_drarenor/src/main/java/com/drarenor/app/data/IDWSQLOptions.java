package com.drarenor.app.data;

/**
 * Named options that travel with one DAO call (tenant isolation, management fields, encryption,
 * cascades ...); the SQL filters and the DAO read them by name.
 */
public interface IDWSQLOptions {

	/**
	 * The raw stored value, for callers that test for absence themselves instead of passing a
	 * default.
	 */
	Object get(String name);

	/**
	 * @return the value stored under name, or defaultValue when none is stored
	 */
	<T> T get(String name, T defaultValue);

	void set(String name, Object value);
}
