package dap.framework.component.autoconfigure;

import com.obnenia.component.dao.api.DaoConfigProvider;
import com.obnenia.component.mybatis.api.ApplicationClassLoaderProvider;
import com.obnenia.component.mybatis.api.MybatisClassProvider;
import com.obnenia.component.mybatis.api.MybatisRequestContextProvider;

import dap.framework.service.component.dao.DapDaoConfigProvider;
import dap.framework.service.component.mybatis.DapApplicationClassLoaderProvider;
import dap.framework.service.component.mybatis.DapMybatisRequestContextProvider;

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

	/**
	 * The providers that 047's DWMybatisPlusAutoConfiguration and DdlApplicationRunnerAutoConfiguration
	 * wait for (@DependsOn): the application-layer class loader (the management field resolver),
	 * the request's profile and the DAO settings (tenant column and tags).
	 */
	@Bean
	public MybatisClassProvider mybatisClassProvider() {
		return new DapApplicationClassLoaderProvider();
	}

	@Bean
	public MybatisRequestContextProvider mybatisRequestContextProvider() {
		return new DapMybatisRequestContextProvider();
	}

	@Bean
	public DaoConfigProvider mybatisConfigProviderProvider() {
		return new DapDaoConfigProvider();
	}
}
