/*
 * Serves the DAO component's property lookups from the application's named property files. Single
 * values come from the application properties utility, and a whole file comes from the general
 * properties utility.
 */
package dap.framework.service.component.dao;

import com.obnenia.component.dao.api.ApplicationPropertiesProvider;
import com.drarenor.app.common.DWApplicationPropertiesUtils;
import com.drarenor.app.common.DWPropertiesUtils;

import java.util.Properties;

public class DapApplicationPropertiesProvider implements ApplicationPropertiesProvider{

	@Override
	public String getValue(String propertiesName, String key) {
		String value = DWApplicationPropertiesUtils.getProperty(propertiesName,key);
		return value;
	}

	@Override
	public String getValue(String propertiesName, String key, String defaultValue) {
		// The caller's default is passed through, so the fallback rule for a missing key belongs
		// to the utility, not to this class.
		String value = DWApplicationPropertiesUtils.getProperty(propertiesName,key,defaultValue);
		return value;
	}

	@Override
	public Properties get(String propertiesName) {
		// Returns the whole named file as a Properties object, for callers that need more than one
		// key.
		Properties properties = DWPropertiesUtils.getApplicationProperties(propertiesName);
		return properties;
	}

}
