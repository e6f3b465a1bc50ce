/*
 * Binds the DAO component's seven provider interfaces to Dap implementations as Spring beans, one
 * no-argument factory method per interface. Under the default singleton scope Spring calls each
 * method once per context, so every consumer injecting one of these interfaces shares one
 * instance. No method here calls another or takes a parameter, so Spring may create them in any
 * order.
 */
package dap.framework.component.autoconfigure;

import com.obnenia.component.dao.api.ApplicationClassLoaderProvider;
import com.obnenia.component.dao.api.ApplicationPropertiesProvider;
import com.obnenia.component.dao.api.ApplicationResourceBundleProvider;
import com.obnenia.component.dao.api.CurrentModuleNameProvider;
import com.obnenia.component.dao.api.ModulePropertiesProvider;
import com.obnenia.component.dao.api.SpringContextProvider;
import com.obnenia.component.dao.api.UpdateDataSource;

import dap.framework.service.component.dao.DapApplicationClassLoaderProvider;
import dap.framework.service.component.dao.DapApplicationPropertiesProvider;
import dap.framework.service.component.dao.DapApplicationResourceBundleProvider;
import dap.framework.service.component.dao.DapCurrentModuleNameProvider;
import dap.framework.service.component.dao.DapModulePropertiesProvider;
import dap.framework.service.component.dao.DapSpringContextProvider;
import dap.framework.service.component.dao.DapUpdateDataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DapDaoAutoConfiguration {
    
	@Bean
	public CurrentModuleNameProvider daoCurrentModuleNameProvider() {
		
		return new DapCurrentModuleNameProvider();

	}
	
	@Bean
	public ModulePropertiesProvider daoModulePropertiesProvider() {
		
		return new DapModulePropertiesProvider();

	}
	
	@Bean
	public ApplicationPropertiesProvider daoApplicationPropertiesProvider() {
		
		return new DapApplicationPropertiesProvider();

	}
	
	/**
	 * This type is the DAO package's SpringContextProvider, distinct from the EAI and
	 * service-client interfaces of the same simple name. The daoSpringContextProvider bean name
	 * also keeps the bean names from clashing.
	 */
	@Bean
	public SpringContextProvider daoSpringContextProvider() {
		
		return new DapSpringContextProvider();

	}
	
	@Bean
	public UpdateDataSource daoUpdateDataSource() {
		
		return new DapUpdateDataSource();

	}
	
	@Bean
	public ApplicationResourceBundleProvider daoApplicationResourceBundleProvider() {
		
		return new DapApplicationResourceBundleProvider();

	}
	
	@Bean	
	public ApplicationClassLoaderProvider daoApplicationClassLoaderProvider() {
		
		return new DapApplicationClassLoaderProvider();
		
	}
	
}
