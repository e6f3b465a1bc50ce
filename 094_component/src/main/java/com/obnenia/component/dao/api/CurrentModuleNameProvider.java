package com.obnenia.component.dao.api;

/**
 * Name of the module whose code is running (a module has its own class loader and settings).
 */
public interface CurrentModuleNameProvider {

	String get();

	/**
	 * Takes a loader because each module runs under its own class loader.
	 */
	String get(ClassLoader classLoader);
}
