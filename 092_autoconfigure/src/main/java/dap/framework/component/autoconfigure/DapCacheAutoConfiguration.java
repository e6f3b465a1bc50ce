/*
 * Registers one Spring bean supplying the cache component's CacheRequestContextProvider, built
 * from a new DapCacheRequestContextProvider when the context first creates it.
 */
package dap.framework.component.autoconfigure;

import com.obnenia.component.cache.api.CacheRequestContextProvider;

import dap.framework.service.component.cache.DapCacheRequestContextProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DapCacheAutoConfiguration {
	
	@Bean(value="cacheRequestContextProvider")
	public CacheRequestContextProvider cacheRequestContextProvider() {
		
		return new DapCacheRequestContextProvider();
	}
	
}
