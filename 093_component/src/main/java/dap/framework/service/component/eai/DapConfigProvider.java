/*
 * Serves EAI configuration from one object. The host version, LMC URL and IAM token are read
 * straight from the application config by key. Everything else is delegated to three specialised
 * providers, each created once per instance and each reading shared EAI properties when called.
 */
package dap.framework.service.component.eai;

import com.obnenia.component.eai.api.ConfigProvider;
import com.obnenia.component.eai.api.EaiConfigProvider;
import com.drarenor.app.common.DWApplicationConfigUtils;

/**
 * Reads EAI-related settings from the application config; as the EaiConfigProvider that DWEAI
 * looks up, it hands the host, app auth and fuse settings on to the other EAI providers.
 */
public class DapConfigProvider implements ConfigProvider, EaiConfigProvider {

	/**
	 * These delegates hold no state of their own, so creating them once per instance only saves
	 * repeated allocation.
	 */
	private final DapEaiPropertiesProvider propertiesProvider = new DapEaiPropertiesProvider();
	private final DapEaiAttachAppAuthPropertiesProvider appAuthPropertiesProvider = new DapEaiAttachAppAuthPropertiesProvider();
	private final DapEaiFusePropertiesProvider fusePropertiesProvider = new DapEaiFusePropertiesProvider();

	@Override
	public String getEaiHostVer() {
		// Read on every call, not cached, so a change to the config is seen by the next call.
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

	@Override
	public String getAppToken() {
		return appAuthPropertiesProvider.getAppToken();
	}

	@Override
	public String getAppSecret() {
		return appAuthPropertiesProvider.getAppSecret();
	}

	@Override
	public String getCallbackId() {
		return appAuthPropertiesProvider.getCallbackId();
	}

	/**
	 * The product check is done by the delegate against the attach-app-auth properties.
	 */
	@Override
	public boolean isExclude(String prod) {
		return appAuthPropertiesProvider.isExclude(prod);
	}

	@Override
	public long getHttpClientConnectionMaxIdleTime() {
		return fusePropertiesProvider.getHttpClientConnectionMaxIdleTime();
	}

	@Override
	public String getHostProd() {
		return propertiesProvider.getHostProd();
	}

	@Override
	public String getHostVer() {
		return propertiesProvider.getHostVer();
	}

	@Override
	public String getHostIp() {
		return propertiesProvider.getHostIp();
	}

	@Override
	public String getHostId() {
		return propertiesProvider.getHostId();
	}

	@Override
	public String getServerUrl() {
		return propertiesProvider.getServerUrl();
	}

	@Override
	public boolean isStandardHostProduct() {
		return propertiesProvider.isStandardHostProduct();
	}

}
