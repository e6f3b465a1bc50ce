package com.drarenor.gateway.config;

import com.drarenor.app.common.DWAdapterConfigUtils;
import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.dao.DWDaoImpl;
import com.drarenor.app.dao.MultiTenancyInterceptor;
import com.drarenor.app.dao.datasource.TenantDataSourceBeanPostProcessor;
import com.drarenor.app.dao.properties.DWDaoProperties;
import com.drarenor.app.metadata.loader.DWMetadataLoaderManager;
import com.drarenor.app.metadata.loader.DWRdbMetadataLoader;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.lang3.StringUtils;
import org.springframework.aop.Advisor;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.support.DefaultBeanFactoryPointcutAdvisor;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Primary;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.TransactionAwareDataSourceProxy;

@Configuration
@EnableAspectJAutoProxy(proxyTargetClass = true)
public class DWDaoConfig {

	/**
	 * Creates the DB connection pool from the application config.
	 * Returns an unconfigured pool when no URL is set or the DB is disabled.
	 * Primary: the data source of Boot's single-data-source auto-configurations (MyBatis-Plus).
	 */
	@Bean(name = "dw-dataSource")
	@Primary
	public BasicDataSource basicDataSource(DWAdapterConfigUtils adapterConfigUtils) {
		// Read DB settings
		String driverClassName = DWApplicationConfigUtils.getProperty("jdbcDriverClassName");
		String dbUrl = DWApplicationConfigUtils.getProperty("dbUrl");
		String dbUsername = DWApplicationConfigUtils.getProperty("dbUsername");
		String dbPassword = DWApplicationConfigUtils.getProperty("dbPassword");
		String dbConnectionInitialSize = DWApplicationConfigUtils.getProperty("dbConnectionInitialSize");
		String dbConnectionMinIdle = DWApplicationConfigUtils.getProperty("dbConnectionMinIdle");
		String dbConnectionMaxIdle = DWApplicationConfigUtils.getProperty("dbConnectionMaxIdle");
		String dbConnectionMaxTotal = DWApplicationConfigUtils.getProperty("dbConnectionMaxTotal");
		String dbConnectionMaxWaitMillis = DWApplicationConfigUtils.getProperty("dbConnectionMaxWaitMillis");

		BasicDataSource basicDataSource = new BasicDataSource();
		// A blank or absent URL yields a pool with no URL or driver; startup still succeeds and
		// the failure surfaces only on the first getConnection call.
		if (StringUtils.isBlank(dbUrl)) {
			return basicDataSource;
		}

		String dbEnabled = DWApplicationConfigUtils.getProperty("dbEnabled");
		// Only the exact lowercase string "false" disables the DB; "FALSE", "no" or a missing
		// value leave it enabled.
		if ("false".equals(dbEnabled)) {
			return basicDataSource;
		}

		basicDataSource.setDriverClassName(driverClassName);
		basicDataSource.setUrl(dbUrl);
		basicDataSource.setUsername(dbUsername);
		basicDataSource.setPassword(dbPassword);
		// Integer.valueOf throws NumberFormatException when the property is missing or not
		// numeric, so once a URL is set and the DB is not disabled, initial size, min idle, max
		// total and max wait must all be configured.
		basicDataSource.setInitialSize(Integer.valueOf(dbConnectionInitialSize));
		basicDataSource.setMinIdle(Integer.valueOf(dbConnectionMinIdle));
		// An empty string is not null, so a blank maxIdle skips the fallback and fails to parse.
		if (dbConnectionMaxIdle != null) {
			basicDataSource.setMaxIdle(Integer.valueOf(dbConnectionMaxIdle));
		} else {
			// fall back to maxTotal when maxIdle is not set
			basicDataSource.setMaxIdle(Integer.valueOf(dbConnectionMaxTotal));
		}
		basicDataSource.setMaxTotal(Integer.valueOf(dbConnectionMaxTotal));
		// The value is parsed as an int, so waits above Integer.MAX_VALUE milliseconds cannot be
		// configured.
		basicDataSource.setMaxWaitMillis(Integer.valueOf(dbConnectionMaxWaitMillis));

		return basicDataSource;
	}

	/**
	 * Wraps the data source in a transaction-aware proxy.
	 * 
	 * @param basicDataSource
	 */
	@Bean(name = "dw-proxyDataSource")
	public TransactionAwareDataSourceProxy transactionAwareDataSourceProxy(
			@Qualifier("dw-dataSource") BasicDataSource basicDataSource) {
		TransactionAwareDataSourceProxy transactionAwareDataSourceProxy = new TransactionAwareDataSourceProxy(
				basicDataSource);
		return transactionAwareDataSourceProxy;
	}

	/**
	 * Creates the QueryRunner on the proxied data source.
	 * @param transactionAwareDataSourceProxy
	 */
	@Bean(name = "dw-queryRunner")
	public QueryRunner queryRunner(@Qualifier("dw-proxyDataSource") TransactionAwareDataSourceProxy transactionAwareDataSourceProxy) {
		// QueryRunner gets connections through the transaction-aware proxy, so inside a
		// transaction it joins it instead of taking a separate pooled connection.
		QueryRunner queryRunner = new QueryRunner(transactionAwareDataSourceProxy);
		return queryRunner;
	}

	/**
	 * Creates the DWDao on the QueryRunner.
	 * @param queryRunner
	 */
	@Bean(name = "dw-dao")
	@DependsOn("dw-sqlFilterChain")
	public DWDaoImpl dwDaoImpl(@Qualifier("dw-queryRunner") QueryRunner queryRunner) {
		DWDaoImpl dao = new DWDaoImpl(queryRunner);
		return dao;
	}
	
	/**
	 * DAO settings (management fields, data set option defaults) read from the application config.
	 */
	@Bean(name = "dw-dao-properties")
	public DWDaoProperties daoProperties() {
		return DWDaoProperties.getDefaultProperties();
	}

	/**
	 * Loader of table metadata from the dw_rdbms_* tables through "dw-queryRunner"; it registers
	 * itself, replacing the loader of a former context.
	 */
	@Bean(name = "dw-rdbMetadataLoader")
	public DWRdbMetadataLoader rdbMetadataLoader() {
		DWMetadataLoaderManager.cleanLoader();
		return new DWRdbMetadataLoader();
	}

	/**
	 * Gives the DAO beans named in daoNamesMultipleDataSourceSupport the data sources of their
	 * tenants.
	 */
	@Bean
	public static TenantDataSourceBeanPostProcessor tenantDataSourceBeanPostProcessor() {
		return new TenantDataSourceBeanPostProcessor();
	}

	/**
	 * Inject multi-tenancy interceptor
	 */
	@Bean(name = "daoMultiTenancyInterceptor")
	public MultiTenancyInterceptor multiTenancyInterceptor() {
		MultiTenancyInterceptor multiTenancyInterceptor = new MultiTenancyInterceptor();
		return multiTenancyInterceptor;
	}
	
	/**
	 * Add multi-tenancy advisor
	 */
	@Bean(name = "daoMultiTenancyAdvisor")
	public Advisor daoMultiTenancyAdvisor(@Qualifier("daoMultiTenancyInterceptor") MultiTenancyInterceptor multiTenancyInterceptor) {
		//Set point cut
		AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
		// Matches every DWDaoImpl method whose first argument is a String; methods taking other
		// first arguments bypass the multi-tenancy interceptor.
		pointcut.setExpression("execution(* com.drarenor.app.dao.DWDaoImpl.*(..)) and args(String,..)");
		//Set advisor
		DefaultBeanFactoryPointcutAdvisor advisor = new DefaultBeanFactoryPointcutAdvisor();
		advisor.setPointcut(pointcut);
		advisor.setAdvice(multiTenancyInterceptor);
		
		return advisor;
	}
	
	/**
	 * Creates the transaction manager on the proxied data source.
	 * @param transactionAwareDataSourceProxy
	 */
	@Bean(name = "dw-transactionManager")
	public DataSourceTransactionManager dataSourceTransactionManager(
			@Qualifier("dw-proxyDataSource") TransactionAwareDataSourceProxy transactionAwareDataSourceProxy) {
		DataSourceTransactionManager dataSourceTransactionManager = new DataSourceTransactionManager();
		// The manager and QueryRunner share the same proxy so statements run on the connection
		// bound to the current Spring transaction.
		dataSourceTransactionManager.setDataSource(transactionAwareDataSourceProxy);
		return dataSourceTransactionManager;
	}

}
