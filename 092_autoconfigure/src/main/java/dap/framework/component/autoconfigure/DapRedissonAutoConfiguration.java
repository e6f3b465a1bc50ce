/*
 * Registers one bean, a new DapRedissonRequestContextProvider, as the Redisson component's
 * request-context provider.
 */
package dap.framework.component.autoconfigure;

import com.obnenia.component.redisson.api.RedissonRequestContextProvider;

import dap.framework.service.component.redisson.DapRedissonRequestContextProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DapRedissonAutoConfiguration {

	/**
	 * The explicit name equals the method name, so it also fixes the name if the method is
	 * renamed.
	 */
	@Bean(value="redissonRequestContextProvider")
	public RedissonRequestContextProvider redissonRequestContextProvider() {

		return new DapRedissonRequestContextProvider();
	}

}
