/*
 * Gives the JSON component the request header map held in the current DWServiceContext, passed
 * through unchanged.
 */
package dap.framework.service.component.json;

import com.obnenia.component.json.api.RequestHeaderProvider;
import com.drarenor.app.service.DWServiceContext;

import java.util.Map;

public class DapRequestHeaderProvider implements RequestHeaderProvider {

	@Override
	public Map<String, Object> get() {
		Map<String, Object> requestHeader = DWServiceContext.getContext().getRequestHeader();
		
		return requestHeader;
	}

}
