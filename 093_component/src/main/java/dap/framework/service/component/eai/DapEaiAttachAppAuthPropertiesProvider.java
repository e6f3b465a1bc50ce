/*
 * Supplies the app token, secret and product exclusion check for EAI calls from the
 * attach-app-auth section of the EAI properties, and a constant callback id.
 */
package dap.framework.service.component.eai;

import com.obnenia.component.eai.api.EaiAttachAppAuthPropertiesProvider;
import com.drarenor.app.eai.DWEAIAttachAppAuthProperties;
import com.drarenor.app.eai.DWEAIProperties;

public class DapEaiAttachAppAuthPropertiesProvider implements EaiAttachAppAuthPropertiesProvider {

	@Override
	public String getAppToken() {
		// The properties are fetched again on every call, so the values are not held in this
		// object.
		DWEAIAttachAppAuthProperties appAuthProperties = DWEAIProperties.getProperties().getAttachAppAuthProperties();
		String apToken = appAuthProperties.getAppToken();
		return apToken;
	}

	@Override
	public String getAppSecret() {
		DWEAIAttachAppAuthProperties appAuthProperties = DWEAIProperties.getProperties().getAttachAppAuthProperties();
		String apSecret = appAuthProperties.getAppSecret();
		return apSecret;
	}

	@Override
	public String getCallbackId() {
		// The same literal marker is returned every time, whatever the properties say.
		String callbackId = "@call-back-no-prod@";
		return callbackId;
	}

	@Override
	public boolean isExclude(String prod) {
		DWEAIAttachAppAuthProperties appAuthProperties = DWEAIProperties.getProperties().getAttachAppAuthProperties();
		// Whether a product is excluded is decided by the properties object, not here.
		boolean exclude = appAuthProperties.isExclude(prod);
		return exclude;
	}

}
