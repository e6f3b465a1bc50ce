package dap.framework.service.component.documentid;

import com.obnenia.component.documentid.api.DocumentIdRequestContextProvider;
import com.drarenor.app.service.DWServiceContext;

import java.util.Map;

/**
 * Supplies the document-number component with the profile of the current request, read from the
 * service context bound to the calling thread.
 */
public class DapDocumentIdRequestContextProvider implements DocumentIdRequestContextProvider {

	@Override
	public Map<String, Object> getProfile() {
		return DWServiceContext.getContext().getProfile();
	}
}
