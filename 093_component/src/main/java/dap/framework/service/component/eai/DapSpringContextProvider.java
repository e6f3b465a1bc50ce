/*
 * Gives EAI the application-wide Spring context; unlike the DAO provider of the same name, it
 * offers no module contexts.
 */
package dap.framework.service.component.eai;

import com.obnenia.component.eai.api.EaiSpringContextProvider;
import com.obnenia.component.eai.api.SpringContextProvider;
import com.drarenor.app.common.DWApplicationSpringUtils;

import org.springframework.context.ApplicationContext;

/**
 * Implementing both interfaces lets one instance answer both context lookups.
 */
public class DapSpringContextProvider implements SpringContextProvider, EaiSpringContextProvider {

	@Override
	public ApplicationContext getApplicatioSpringContext() {
		ApplicationContext applicationContext = DWApplicationSpringUtils.getContext();
		return applicationContext;
	}

}
