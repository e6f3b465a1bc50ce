/*
 * Gives EAI the profile map of the current request from the service context.
 */
package dap.framework.service.component.eai;

import com.obnenia.component.eai.api.ProfileProvider;
import com.drarenor.app.service.DWServiceContext;

import java.util.Map;

public class DapProfileProvider implements ProfileProvider {

	@Override
	public Map<String, Object> get() {
		Map<String, Object> profile = DWServiceContext.getContext().getProfile();
		return profile;
	}

}
