/*
 * Gives EAI the token of the current request from the service context.
 */
package dap.framework.service.component.eai;

import com.obnenia.component.eai.api.TokenProvider;
import com.drarenor.app.service.DWServiceContext;

public class DapTokenProvider implements TokenProvider {

	@Override
	public String get() {
		String token = DWServiceContext.getContext().getToken();
		return token;
	}

}
