/*
 * Lets implementors resolve a type name to a Class, or throw ClassNotFoundException.
 */
package com.obnenia.component.mybatis.api;

public interface ApplicationClassLoaderProvider {
    /**
     * 使用项目classloader加载类
     */
    Class<?> loadClass(String typeName) throws ClassNotFoundException;
}
