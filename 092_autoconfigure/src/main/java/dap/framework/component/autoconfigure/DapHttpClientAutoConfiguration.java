/*
 * Registers the HTTP client component's three provider beans as empty anonymous implementations.
 * Their bean names come from the method names and must stay as they are for the configurations
 * that wait on them.
 */
package dap.framework.component.autoconfigure;

import com.obnenia.component.httpclient.api.ConfigProvider;
import com.obnenia.component.httpclient.api.RequestContextProvider;
import com.obnenia.component.httpclient.api.ResourceBundleProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The HTTP client component's providers, named as DWHttpClientAutoConfiguration and
 * AdapterAutoConfiguration list them in their @DependsOn.
 */
@Configuration
public class DapHttpClientAutoConfiguration {

	@Bean
	public ConfigProvider httpClientConfigProvider() {
		// The body is empty because ConfigProvider declares no methods; the same holds for the two
		// beans below.
		return new ConfigProvider() { };
	}

	@Bean
	public RequestContextProvider httpClientRequestContextProvider() {
		return new RequestContextProvider() { };
	}

	@Bean
	public ResourceBundleProvider httpClientResourceBundleProvider() {
		return new ResourceBundleProvider() { };
	}
}
