/*
 * Supplies the EAI HTTP client's maximum connection idle time from the fuse settings.
 */
package dap.framework.service.component.eai;

import com.obnenia.component.eai.api.EaiFusePropertiesProvider;
import com.drarenor.app.eai.DWEAIFuseProperties;

public class DapEaiFusePropertiesProvider implements EaiFusePropertiesProvider {

	@Override
	public long getHttpClientConnectionMaxIdleTime() {
		long maxIdleTime = DWEAIFuseProperties.getHttpClientConnectionMaxIdleTime();
		return maxIdleTime;
	}

}
