/*
 * Tells the DAO component which module the code is running in, either for the current context or
 * for a given class loader.
 */
package dap.framework.service.component.dao;

import com.obnenia.component.dao.api.CurrentModuleNameProvider;
import com.drarenor.app.module.DWModuleClassLoader;

public class DapCurrentModuleNameProvider implements CurrentModuleNameProvider{

	@Override
	public String get() {
		String moduleName = DWModuleClassLoader.getCurrentModuleName();
		return moduleName;
	}

	@Override
	public String get(ClassLoader classLoader) {
		// Module identity is tied to a class loader, so a caller holding a module's loader can
		// find its name.
		String moduleName = DWModuleClassLoader.getModuleName(classLoader);
		return moduleName;
	}

}
