/*
 * Lets the DAO component load classes by name through the application-wide class loader instead of
 * its own.
 */
package dap.framework.service.component.dao;

import com.obnenia.component.dao.api.ApplicationClassLoaderProvider;
import com.drarenor.app.common.DWApplicationClassLoader;

public class DapApplicationClassLoaderProvider implements ApplicationClassLoaderProvider{

	@Override
	public Class<?> loadClass(String className) throws ClassNotFoundException {
		// The application loader is looked up on every call, so the provider keeps no loader of
		// its own.
		Class<?> clazz = DWApplicationClassLoader.getInstance().loadClass(className);
		return clazz;
	}

}
