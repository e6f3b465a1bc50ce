/*
 * Maps the scheduler's request-context calls onto the current thread's DWServiceContext and
 * DWServiceChainContext, so each read or write affects only the calling thread. The profile,
 * request body, data source and token all come from the same DWServiceContext, and getTenantId is
 * derived from the profile.
 */
package dap.framework.service.component.schedule;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.service.DWServiceChainContext;
import com.drarenor.app.service.DWServiceContext;
import com.obnenia.component.schedule.api.ScheduleRequestContextProvider;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The scheduler's view of the current thread's service context (DWServiceContext).
 */
public class DapScheduleRequestContextProvider implements ScheduleRequestContextProvider {

	@Override
	public Map<String, Object> getProfile() {
		return DWServiceContext.getContext().getProfile();
	}

	@Override
	public void setProfile(Map<String, Object> profile) {
		DWServiceContext.getContext().setProfile(profile);
	}

	@Override
	public String getRequestBody() {
		return DWServiceContext.getContext().getRequestBody();
	}

	@Override
	public String getTenantId() {
		// Returns null when there is no profile or no tenantId entry; any other value becomes
		// text, so an Integer 42 gives "42".
		Object tenantId = getProfile() == null ? null : getProfile().get("tenantId");
		return tenantId == null ? null : String.valueOf(tenantId);
	}

	@Override
	public String getDataSource() {
		return DWServiceContext.getContext().getDataSource();
	}

	@Override
	public void setDataSource(String dataSource) {
		DWServiceContext.getContext().setDataSource(dataSource);
	}

	/**
	 * The application's token (setting iamApToken) and the current user's token, when there is
	 * one.
	 */
	@Override
	public void addInnerToken(Map<String, String> header, Map<String, Object> profile) {
		String appToken = DWApplicationConfigUtils.getProperty("iamApToken");
		// Each header goes into the caller's map only for a non-blank value, so the map is left
		// unchanged when neither token is set.
		if (StringUtils.isNotBlank(appToken)) {
			header.put("digi-middleware-auth-app", appToken);
		}
		String token = DWServiceContext.getContext().getToken();
		if (StringUtils.isNotBlank(token)) {
			header.put("token", token);
		}
	}

	@Override
	public void removeServiceChainContext() {
		// This method and setServiceChainContextNull both clear the thread's chain context, so
		// calling either has the same effect.
		DWServiceChainContext.getContext().clear();
	}

	@Override
	public void setServiceChainContextNull() {
		DWServiceChainContext.getContext().clear();
	}
}
