/*
 * Reads the service client's settings from application configuration through
 * DWApplicationConfigUtils, each under its own fixed property key.
 */
package dap.framework.service.component.serviceclient;

import com.obnenia.component.serviceclient.api.ConfigProvider;
import com.drarenor.app.common.DWApplicationConfigUtils;

public class DapConfigProvider implements ConfigProvider {

	@Override
	public String getIamApSecret(String defaultValue) {
		// Only the secret takes a caller-supplied fallback; the token and URL lookups pass no
		// default.
		String iamApSecret = DWApplicationConfigUtils.getProperty("iamApSecret", defaultValue);
		return iamApSecret;
	}
	
	@Override
	public String getIamApToken() {
		String appToken = DWApplicationConfigUtils.getProperty("iamApToken");
		return appToken;
	}
	
	@Override
	public String getLmcUrl() {
		String lmcUrl = DWApplicationConfigUtils.getProperty("lmcUrl");
		return lmcUrl;
	}
}
