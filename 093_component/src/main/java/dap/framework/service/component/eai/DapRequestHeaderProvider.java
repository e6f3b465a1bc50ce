/*
 * Gives EAI the request header map of the current request from the service context.
 */
package dap.framework.service.component.eai;

import com.obnenia.component.eai.api.RequestHeaderProvider;
import com.drarenor.app.service.DWServiceContext;

import java.util.Map;

public class DapRequestHeaderProvider implements RequestHeaderProvider {

	@Override
	public Map<String, Object> get() {
		Map<String, Object> requestHeader = DWServiceContext.getContext().getRequestHeader();
		return requestHeader;
	}

}
