/*
 * Lets the DAO component resolve message keys through the application's message resource bundle.
 */
package dap.framework.service.component.dao;

import com.obnenia.component.dao.api.ApplicationResourceBundleProvider;
import com.drarenor.app.resource.DWApplicationMessageResourceBundleUtils;

public class DapApplicationResourceBundleProvider implements ApplicationResourceBundleProvider{

	@Override
	public String getValue(String key, String defaultValue, Object... patternArguments) {
		// Key, default and pattern arguments go through unchanged, so formatting and fallback
		// happen in the bundle utility.
		String message = DWApplicationMessageResourceBundleUtils.getApplicationResourceBundle(key, defaultValue, patternArguments);
		return message;
	}

}
