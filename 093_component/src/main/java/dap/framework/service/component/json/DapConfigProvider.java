/*
 * Connects the JSON component's configuration hooks to the per-request DWServiceContext. A
 * date-format pattern, the current view field filter and the target source method are all kept in
 * that shared context under keys the caller supplies. A getter sees a value only after the
 * matching setter has stored it in the same context, and removing the filter hands back whatever
 * the context's remove returns.
 */
package dap.framework.service.component.json;

import com.obnenia.component.json.api.ConfigProvider;
import com.drarenor.app.json.strategy.DWViewFieldFilter;
import com.drarenor.app.service.DWServiceContext;

import java.lang.reflect.Method;

public class DapConfigProvider implements ConfigProvider {
	
	@Override
	public String getDeserializationDateFormat(String key, String defaultValue) {
		// The caller's defaultValue goes to the context's two-argument get, which supplies the
		// fallback.
		String dateFormatPattern = DWServiceContext.getContext().get(key, defaultValue);
		return dateFormatPattern;
	}

	@Override
	public void setContextDataKeyTargetSourceMethod(String key, Method method) {
		DWServiceContext.getContext().set(key, method);
	}

	@Override
	public DWViewFieldFilter getContextDataKeyCurrentViewFilter(String key) {
		// The stored object is cast, so a value of another type under the same key fails with
		// ClassCastException.
		DWViewFieldFilter viewFieldFilter = (DWViewFieldFilter)DWServiceContext.getContext().get(key);
		return viewFieldFilter;
	}
	
	@Override
	public Method getContextDataKeyTargetSourceMethod(String key) {
		Method method = (Method)DWServiceContext.getContext().get(key);
		return method;
	}

	@Override
	public void setContextDataKeyCurrentViewFilter(String key, DWViewFieldFilter fieldFilter) {
		DWServiceContext.getContext().set(key, fieldFilter);
	}

	@Override
	public Object removeContextDataKeyCurrentViewFilter(String key) {
		Object previousValue = DWServiceContext.getContext().remove(key);
		return previousValue;
	}

	
}
