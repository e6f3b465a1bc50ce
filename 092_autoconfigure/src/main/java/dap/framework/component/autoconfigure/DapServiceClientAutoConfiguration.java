/*
 * Supplies the service-client component with ten provider and context beans, each a new Dap
 * implementation from a no-argument factory method. Under the default singleton scope Spring
 * creates each one once per context and injects it wherever the service-client interface is
 * required. The factories share no state and none calls another, so Spring can create them in any
 * order. Bean names come from the method names, and their serviceclient prefix keeps them apart
 * from the EAI and DAO beans whose types have matching simple names.
 */
package dap.framework.component.autoconfigure;

import com.obnenia.component.serviceclient.api.ConfigProvider;
import com.obnenia.component.serviceclient.api.ConnAuthKeyProvider;
import com.obnenia.component.serviceclient.api.ErrorResultProvider;
import com.obnenia.component.serviceclient.api.ProfileProvider;
import com.obnenia.component.serviceclient.api.RequestContext;
import com.obnenia.component.serviceclient.api.RequestHeaderProvider;
import com.obnenia.component.serviceclient.api.ServiceProvider;
import com.obnenia.component.serviceclient.api.SpringContextProvider;
import com.obnenia.component.serviceclient.api.TenantProvider;
import com.obnenia.component.serviceclient.api.TokenProvider;

import dap.framework.service.component.serviceclient.DapConfigProvider;
import dap.framework.service.component.serviceclient.DapConnAuthKeyProvider;
import dap.framework.service.component.serviceclient.DapErrorResultProvider;
import dap.framework.service.component.serviceclient.DapProfileProvider;
import dap.framework.service.component.serviceclient.DapRequestContext;
import dap.framework.service.component.serviceclient.DapRequestHeaderProvider;
import dap.framework.service.component.serviceclient.DapServiceProvider;
import dap.framework.service.component.serviceclient.DapSpringContextProvider;
import dap.framework.service.component.serviceclient.DapTenantProvider;
import dap.framework.service.component.serviceclient.DapTokenProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DapServiceClientAutoConfiguration {

	@Bean
	public RequestHeaderProvider serviceclientRequestHeaderProvider() {
		
		return new DapRequestHeaderProvider();
	}
	
	@Bean
	public ProfileProvider serviceclientProfileProvider() {
		
		return new DapProfileProvider();
	}
	
	@Bean
	public TokenProvider serviceclientTokenProvider() {
		
		return new DapTokenProvider();
	}
	
	@Bean
	public ServiceProvider serviceclientServiceProvider() {
		
		return new DapServiceProvider();
	}
	
	@Bean
	public ConfigProvider serviceclientConfigProvider() {
		
		return new DapConfigProvider();
	}
	
	/**
	 * This bean is separate from the DAO and EAI SpringContextProvider beans because its interface
	 * comes from the service-client package, so type-based injection does not mix them up.
	 */
	@Bean
	public SpringContextProvider serviceclientSpringContextProvider() {
		
		return new DapSpringContextProvider();
	}
	
	@Bean
	public ErrorResultProvider serviceclientErrorResultProvider() {
		
		return new DapErrorResultProvider();
	}
	
	/**
	 * This RequestContext bean is named serviceclientRemoveContext rather than after its type, so
	 * lookups by name must use that exact name.
	 */
	@Bean
	public RequestContext serviceclientRemoveContext() {
		
		return new DapRequestContext();
	}
	
	@Bean
	public TenantProvider serviceclientTenantProvider() {
		
		return new DapTenantProvider();
	}
	
	@Bean
	public ConnAuthKeyProvider serviceclientConnAuthKeyProvider() {
		
		return new DapConnAuthKeyProvider();
	}
	
}
