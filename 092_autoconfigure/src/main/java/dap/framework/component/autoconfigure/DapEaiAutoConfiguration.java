/*
 * Exposes the EAI component's nine provider interfaces as Spring beans, each built by a
 * no-argument method that returns a fresh Dap implementation. With the default singleton scope,
 * Spring invokes each method once and injects that instance wherever the matching interface is
 * needed. The method names become the bean names, and their eai prefix separates them from the DAO
 * and service-client beans whose types have similar simple names.
 */
package dap.framework.component.autoconfigure;

import com.obnenia.component.eai.api.ConfigProvider;
import com.obnenia.component.eai.api.EaiAttachAppAuthPropertiesProvider;
import com.obnenia.component.eai.api.EaiFusePropertiesProvider;
import com.obnenia.component.eai.api.EaiRequestContextProvider;
import com.obnenia.component.eai.api.EaiPropertiesProvider;
import com.obnenia.component.eai.api.ProfileProvider;
import com.obnenia.component.eai.api.RequestHeaderProvider;
import com.obnenia.component.eai.api.SpringContextProvider;
import com.obnenia.component.eai.api.TokenProvider;

import dap.framework.service.component.eai.DapConfigProvider;
import dap.framework.service.component.eai.DapEaiAttachAppAuthPropertiesProvider;
import dap.framework.service.component.eai.DapEaiFusePropertiesProvider;
import dap.framework.service.component.eai.DapEaiPropertiesProvider;
import dap.framework.service.component.eai.DapEaiRequestContextProvider;
import dap.framework.service.component.eai.DapProfileProvider;
import dap.framework.service.component.eai.DapRequestHeaderProvider;
import dap.framework.service.component.eai.DapSpringContextProvider;
import dap.framework.service.component.eai.DapTokenProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DapEaiAutoConfiguration {

	@Bean
	public EaiPropertiesProvider eaiPropertiesProvider() {
		
		return new DapEaiPropertiesProvider();
	}
	
	/**
	 * The bean name eaiDapRequestHeaderProvider does not follow the type name, so code that looks
	 * this bean up by name must use it exactly as written.
	 */
	@Bean
	public RequestHeaderProvider eaiDapRequestHeaderProvider() {
		
		return new DapRequestHeaderProvider();
	}
	
	@Bean
	public TokenProvider eaiTokenProvider() {
		
		return new DapTokenProvider();
	}
	
	@Bean
	public SpringContextProvider eaiSpringContextProvider() {
		
		return new DapSpringContextProvider();
	}
	
	/**
	 * The doubled Provider in the method name is part of the bean name, so renaming the method
	 * changes the name that other code must refer to.
	 */
	@Bean
	public EaiAttachAppAuthPropertiesProvider eaiAttachAppAuthPropertiesProviderProvider() {
		
		return new DapEaiAttachAppAuthPropertiesProvider();
	}
	
	@Bean
	public ProfileProvider eaiProfileProvider() {
		
		return new DapProfileProvider();
	}
	
	@Bean
	public ConfigProvider eaiConfigProvider() {
		
		return new DapConfigProvider();
	}
	
	@Bean
	public EaiFusePropertiesProvider eaiFusePropertiesProvider() {
		
		return new DapEaiFusePropertiesProvider();
	}

	@Bean
	public EaiRequestContextProvider eaiRequestContextProvider() {

		return new DapEaiRequestContextProvider();
	}

}
