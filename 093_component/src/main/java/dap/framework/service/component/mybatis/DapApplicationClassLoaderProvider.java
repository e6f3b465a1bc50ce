/*
 * Serves both MyBatis class-loading interfaces from the shared DWApplicationClassLoader instance,
 * so class names resolve through the application's loader.
 */
package dap.framework.service.component.mybatis;

import com.obnenia.component.mybatis.api.ApplicationClassLoaderProvider;
import com.obnenia.component.mybatis.api.MybatisClassProvider;
import com.drarenor.app.common.DWApplicationClassLoader;

public class DapApplicationClassLoaderProvider implements ApplicationClassLoaderProvider, MybatisClassProvider {

	public Class<?> loadClass(String name) throws ClassNotFoundException {
		Class<?> clazz = DWApplicationClassLoader.getInstance().loadClass(name);
		return clazz;
	}

	/**
	 * Delegates to loadClass, so both interfaces resolve names the same way and raise the same
	 * ClassNotFoundException.
	 */
	public Class<?> loadApplicationLayerClass(String className) throws ClassNotFoundException {
		return loadClass(className);
	}

}
