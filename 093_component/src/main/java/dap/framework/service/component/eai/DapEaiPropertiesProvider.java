/*
 * Supplies the EAI host product, version, IP, id, server URL and standard-product flag, each read
 * from the shared EAI properties object.
 */
package dap.framework.service.component.eai;

import com.obnenia.component.eai.api.EaiPropertiesProvider;
import com.drarenor.app.eai.DWEAIProperties;

public class DapEaiPropertiesProvider implements EaiPropertiesProvider {

	@Override
	public String getHostProd() {
		// Each getter fetches the properties object again, so every value is read fresh on each
		// call.
		DWEAIProperties eaiProperties = DWEAIProperties.getProperties();
		String prod = eaiProperties.getHostProd();
		return prod;
	}

	@Override
	public String getHostVer() {
		DWEAIProperties eaiProperties = DWEAIProperties.getProperties();
		String ver = eaiProperties.getHostVer();
		return ver;
	}

	@Override
	public String getHostIp() {
		DWEAIProperties eaiProperties = DWEAIProperties.getProperties();
		String ip = eaiProperties.getHostIp();
		return ip;
	}

	@Override
	public String getHostId() {
		DWEAIProperties eaiProperties = DWEAIProperties.getProperties();
		String id = eaiProperties.getHostId();
		return id;
	}

	@Override
	public String getServerUrl() {
		DWEAIProperties eaiProperties = DWEAIProperties.getProperties();
		String url = eaiProperties.getServerUrl();
		return url;
	}
	
	@Override
	public boolean isStandardHostProduct() {
		// The standard-product flag is decided by the properties object.
		boolean standardProduct = DWEAIProperties.getProperties().isStandardHostProduct();
		return standardProduct;
	}

}
