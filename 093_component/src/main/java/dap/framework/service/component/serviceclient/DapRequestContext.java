/*
 * Lets the service client capture the current DWServiceContext and rebuild it later. The context
 * is deep-cloned into a byte stream, its non-serializable data is fetched separately, and restore
 * builds a context from both. Callers should take both parts from the same context before calling
 * restore, and remove clears the current context.
 */
package dap.framework.service.component.serviceclient;

import com.obnenia.component.serviceclient.api.RequestContext;
import com.drarenor.app.service.DWServiceContext;

import java.io.ByteArrayOutputStream;
import java.util.Map;

public class DapRequestContext implements RequestContext {

	@Override
	public void remove() {
		DWServiceContext.getContext().remove();		
	}

	@Override
	public ByteArrayOutputStream cloneAsByteArrayOutputStream() throws Exception {
		ByteArrayOutputStream byteArrayOutputStream = DWServiceContext.getContext().deepCloneAsByteArrayOutputStream();
		return byteArrayOutputStream;
	}

	@Override
	public Map<String, Object> getNonSerializableData() {
		Map<String, Object> nonSerializableData = DWServiceContext.getContext().getNonSerializableData();
		return nonSerializableData;
	}

	@Override
	public void restore(ByteArrayOutputStream byteArrayOutputStream,
			Map<String, Object> nonSerializableData) throws Exception {
		// Both arguments come from the two capture methods above and are handed to setContext
		// together.
		DWServiceContext.setContext(byteArrayOutputStream, nonSerializableData);
	}

		
}
