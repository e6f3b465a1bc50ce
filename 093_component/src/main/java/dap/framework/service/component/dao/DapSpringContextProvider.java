/*
 * Gives the DAO component the Spring application context, either for a named module or for the
 * whole application.
 */
package dap.framework.service.component.dao;

import com.obnenia.component.dao.api.SpringContextProvider;
import com.drarenor.app.common.DWApplicationSpringUtils;
import com.drarenor.app.module.spring.DWModuleSpringUtils;

import org.springframework.context.ApplicationContext;

public class DapSpringContextProvider implements SpringContextProvider{

	@Override
	public ApplicationContext getModuleSpringContext(String moduleName) {
		// Each module has its own context, so a bean looked up here is the one that module
		// defines.
		ApplicationContext context = DWModuleSpringUtils.getModuleSpringContext(moduleName);
		return context;
	}

	@Override
	public ApplicationContext getApplicatioSpringContext() {
		// This is the application-wide context, separate from any module's context.
		ApplicationContext context =DWApplicationSpringUtils.getContext();
		return context;
	}

}
