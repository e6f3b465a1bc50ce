package dap.framework.component.autoconfigure;

import com.obnenia.component.mybatis.api.ApplicationClassLoaderProvider;

import dap.framework.service.component.mybatis.DapApplicationClassLoaderProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DapMybatisAutoConfiguration {

	/**
	 * The mybatis prefix separates this bean from daoApplicationClassLoaderProvider, which
	 * implements a different interface.
	 */
	@Bean
	public ApplicationClassLoaderProvider mybatisApplicationClassLoaderProvider() {
		
		return new DapApplicationClassLoaderProvider();
	}
	
}
