/*
 * Registers the JSON component's config provider and request-header provider as Spring beans built
 * from Dap implementations.
 */
package dap.framework.component.autoconfigure;

import com.obnenia.component.json.api.ConfigProvider;
import com.obnenia.component.json.api.RequestHeaderProvider;

import dap.framework.service.component.json.DapConfigProvider;
import dap.framework.service.component.json.DapRequestHeaderProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DapJsonAutoConfiguration {

	@Bean
	public ConfigProvider jsonConfigProvider() {
		
		return new DapConfigProvider();
	}
	
	// also named as the JSON auto-configurations' @DependsOn names it
	@Bean({"jsonRequestHeaderProvider", "jsonRequestContextProvider"})
	public RequestHeaderProvider jsonRequestHeaderProvider() {
		
		// Both names resolve to this one instance, so injection by either name receives the same
		// DapRequestHeaderProvider.
		return new DapRequestHeaderProvider();
	}

}
