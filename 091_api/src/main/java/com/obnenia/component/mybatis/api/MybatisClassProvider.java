package com.obnenia.component.mybatis.api;

/**
 * Loads classes for the MyBatis integration from the application layer (e.g. the configured
 * management field resolver).
 */
public interface MybatisClassProvider {

	/**
	 * Throws ClassNotFoundException when the application layer cannot load className.
	 */
	Class<?> loadApplicationLayerClass(String className) throws ClassNotFoundException;
}
