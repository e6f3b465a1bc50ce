/*
 * Serves per-module property lookups to the DAO component. Each call names both a property file
 * and a module, and the lookups go to the module properties utilities.
 */
package dap.framework.service.component.dao;

import com.obnenia.component.dao.api.ModulePropertiesProvider;
import com.drarenor.app.common.DWPropertiesUtils;
import com.drarenor.app.module.DWModulePropertiesUtils;

import java.util.Properties;

public class DapModulePropertiesProvider implements ModulePropertiesProvider{

	@Override
	public String getValue(String propertiesName, String moduleName, String key) {
		// The module name picks which module's copy of the property file is read, so the same key
		// can give different values per module.
		String value = DWModulePropertiesUtils.getProperty(propertiesName, moduleName, key);
		return value;
	}

	@Override
	public String getValue(String propertiesName, String moduleName, String key, String defaultValue) {
		// The caller's default is passed through to the utility, which handles a missing key.
		String value = DWModulePropertiesUtils.getProperty(propertiesName, moduleName, key, defaultValue);
		return value;
	}

	@Override
	public Properties get(String propertiesName, String moduleName) {
		// The whole file comes from a different utility than the single-key methods.
		Properties properties = DWPropertiesUtils.getApplicationModuleProperties(propertiesName, moduleName);
		return properties;
	}

}
