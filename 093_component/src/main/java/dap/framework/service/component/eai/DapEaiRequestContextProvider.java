/*
 * Answers the EAI component's questions about the current request by delegating to three providers
 * held per instance: token, profile and request header. Each header getter takes a fallback, which
 * it returns when no header of that name carries a value.
 */
package dap.framework.service.component.eai;

import com.obnenia.component.eai.api.EaiRequestContextProvider;

import java.util.Map;

/**
 * Gives DWEAI and DWEAICallback what they need of the current request: its token, the tenant of
 * its profile and its headers (names compared without case), through the request header, token and
 * profile providers of the EAI component.
 */
public class DapEaiRequestContextProvider implements EaiRequestContextProvider {

	private final DapTokenProvider tokenProvider = new DapTokenProvider();
	private final DapProfileProvider profileProvider = new DapProfileProvider();
	private final DapRequestHeaderProvider requestHeaderProvider = new DapRequestHeaderProvider();

	@Override
	public String getToken() {
		return tokenProvider.get();
	}

	@Override
	public String getTenantId(String tenantId) {
		Map<String, Object> profile = profileProvider.get();
		// The profile's tenantId overrides the argument, which is used only when there is no
		// profile or no such key; a Long 42 in the profile comes back as "42".
		Object value = profile == null ? null : profile.get("tenantId");
		return value == null ? tenantId : String.valueOf(value);
	}

	@Override
	public String getRequestHeaderDigiReqid(String digi_reqid) {
		return getHeader("digi-reqid", digi_reqid);
	}

	@Override
	public String getRequestHeaderCallbackParentDigiReqid(String digi_reqid) {
		return getHeader("digi-callback-parent-reqid", digi_reqid);
	}

	@Override
	public String getRequestHeaderCallbackServicenameurl(String digi_callback_servicenameurl) {
		return getHeader("digi-callback-servicenameurl", digi_callback_servicenameurl);
	}

	@Override
	public String getRequestHeaderCallbackUrl(String digi_callback_url) {
		return getHeader("digi-callback-url", digi_callback_url);
	}

	@Override
	public String getRequestHeaderCallbackLocalUrl(String digi_callback_localurl) {
		return getHeader("digi-callback-localurl", digi_callback_localurl);
	}

	@Override
	public Map<String, Object> getRequestHeader() {
		return requestHeaderProvider.get();
	}

	/**
	 * Scans every header instead of doing a map lookup, so "Digi-Reqid" matches "digi-reqid"; the
	 * first entry with a non-null value wins, and a name present only with null values falls back
	 * to the default.
	 */
	private String getHeader(String name, String defaultValue) {
		for (Map.Entry<String, Object> header : getRequestHeader().entrySet()) {
			if (name.equalsIgnoreCase(header.getKey()) && header.getValue() != null) {
				return String.valueOf(header.getValue());
			}
		}
		return defaultValue;
	}
}
