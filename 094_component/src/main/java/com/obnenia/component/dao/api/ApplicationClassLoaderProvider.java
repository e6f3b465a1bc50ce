package com.obnenia.component.dao.api;

/**
 * Loads classes of the application layer (e.g. a configured resolver class).
 */
public interface ApplicationClassLoaderProvider {

	/**
	 * An unknown name throws ClassNotFoundException; it does not return null.
	 */
	Class<?> loadClass(String className) throws ClassNotFoundException;
}
