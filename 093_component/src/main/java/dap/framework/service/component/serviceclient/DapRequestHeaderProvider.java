/*
 * Gives the service client the request header map of the current DWServiceContext, the same lookup
 * the JSON component's header provider performs.
 */
package dap.framework.service.component.serviceclient;

import com.obnenia.component.serviceclient.api.RequestHeaderProvider;
import com.drarenor.app.service.DWServiceContext;

import java.util.Map;

public class DapRequestHeaderProvider implements RequestHeaderProvider {
	
	@Override
	public Map<String, Object> get() {
		Map<String, Object> requestHeader = DWServiceContext.getContext().getRequestHeader();		
		return requestHeader;
	}

}
