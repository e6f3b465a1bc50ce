/*
 * Hands the service client the application's Spring ApplicationContext as held by
 * DWApplicationSpringUtils.
 */
package dap.framework.service.component.serviceclient;

import com.obnenia.component.serviceclient.api.SpringContextProvider;
import com.drarenor.app.common.DWApplicationSpringUtils;

import org.springframework.context.ApplicationContext;

public class DapSpringContextProvider implements SpringContextProvider {
	
	@Override
	public ApplicationContext getApplicatioSpringContext() {
		ApplicationContext applicationContext = DWApplicationSpringUtils.getContext();
		return applicationContext;
	}

}
