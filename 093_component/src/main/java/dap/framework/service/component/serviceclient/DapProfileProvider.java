/*
 * Reads and replaces the profile map of the current DWServiceContext, the same profile that local
 * invocations and the tenant lookup read.
 */
package dap.framework.service.component.serviceclient;

import com.obnenia.component.serviceclient.api.ProfileProvider;
import com.drarenor.app.service.DWServiceContext;

import java.util.Map;

public class DapProfileProvider implements ProfileProvider {
	
	@Override
	public Map<String, Object> get() {
		Map<String, Object> profile = DWServiceContext.getContext().getProfile();
		return profile;
	}

	@Override
	public void set(Map<String, Object> profile) {
		DWServiceContext.getContext().setProfile(profile);
	}

}
