package dap.framework.service.component.eai;

import com.obnenia.component.eai.api.ConfigProvider;
import com.drarenor.app.common.DWApplicationConfigUtils;

/**
 * Reads EAI-related settings from the application config.
 */
public class DapConfigProvider implements ConfigProvider {

	@Override
	public String getEaiHostVer() {
		String digiSrvver = DWApplicationConfigUtils.getProperty("eaiHostVer");
		return digiSrvver;
	}

	@Override
	public String getLmcUrl() {
		String lmcUrl = DWApplicationConfigUtils.getProperty("lmcUrl");
		return lmcUrl;
	}

	@Override
	public String getIamApToken() {
		String appToken = DWApplicationConfigUtils.getProperty("iamApToken");
		return appToken;
	}

}
