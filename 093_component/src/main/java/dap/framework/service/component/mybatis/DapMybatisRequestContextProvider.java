package dap.framework.service.component.mybatis;

import com.obnenia.component.mybatis.api.MybatisRequestContextProvider;
import com.drarenor.app.service.DWServiceContext;

import java.util.Map;

/**
 * Supplies the MyBatis component with the profile of the current request, read from the service
 * context bound to the calling thread.
 */
public class DapMybatisRequestContextProvider implements MybatisRequestContextProvider {

	@Override
	public Map<String, Object> getProfile() {
		// The context is read on each call, so the profile is that of the calling thread.
		return DWServiceContext.getContext().getProfile();
	}
}
