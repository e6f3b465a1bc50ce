/*
 * Reads and writes the token of the current DWServiceContext, and adds to outgoing request headers
 * an inner token derived from the context's profile.
 */
package dap.framework.service.component.serviceclient;

import com.obnenia.component.serviceclient.api.TokenProvider;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.gateway.filter.DWInnerInvocationUtils;

import java.util.Map;

public class DapTokenProvider implements TokenProvider {

	@Override
	public String get() {
		String token = DWServiceContext.getContext().getToken();
		return token;
	}

	@Override
	public void set(String token) {
		DWServiceContext.getContext().setToken(token);
	}

	@Override
	public void addInnerToken(Map<String, String> headers) {
		DWServiceContext context = DWServiceContext.getContext();
		String innerToken = DWInnerInvocationUtils.getInnerToken(context.getProfile());
		// The headers map must accept put; an existing value under the inner-token header name is
		// overwritten.
		headers.put(DWInnerInvocationUtils.HEADER_KEY_INNER_TOKEN, innerToken);
	}

}
