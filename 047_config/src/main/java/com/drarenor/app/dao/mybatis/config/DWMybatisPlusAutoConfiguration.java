/*
 * Spring configuration, active only when MyBatis-Plus is on the classpath and
 * dap.mybatis.basePackage is set, that prepares the MyBatis layer before MyBatis-Plus
 * auto-configuration runs. It binds the dap.mybatis settings and writes their mapper locations
 * into MybatisPlusProperties. It also registers DAO beans over the SqlSessionFactory and a mapper
 * scanner for the configured package. Finally it builds the command interceptors and one
 * MybatisPlusInterceptor that chains tenant-line, pagination and SQL-logging inner interceptors.
 * Bean order is pinned with @DependsOn so the shared providers and DAO properties exist before the
 * beans that read them.
 */
package com.drarenor.app.dao.mybatis.config;

import com.baomidou.mybatisplus.autoconfigure.MybatisPlusAutoConfiguration;
import com.baomidou.mybatisplus.autoconfigure.MybatisPlusProperties;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.handler.TenantLineHandler;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import com.obnenia.component.mybatis.api.DapMybatisDao;
import com.obnenia.component.mybatis.api.MybatisClassProvider;
import com.drarenor.app.dao.filter.IDWManagementFieldResolver;
import com.drarenor.app.dao.mybatis.DWMybatisDao;
import com.drarenor.app.dao.mybatis.DWMybatisProperties;
import com.drarenor.app.dao.mybatis.interceptor.DWCryptoInterceptor;
import com.drarenor.app.dao.mybatis.interceptor.DWManagementFieldInterceptor;
import com.drarenor.app.dao.mybatis.interceptor.DWMybatisTenantLineHandler;
import com.drarenor.app.dao.mybatis.interceptor.DWMybatisTenantLineInnerInterceptor;
import com.drarenor.app.dao.mybatis.interceptor.DWMybatistLogOperationSQLInnerInterceptor;
import com.drarenor.app.dao.properties.DWDaoProperties;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.mapper.MapperScannerConfigurer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.bind.BindHandler;
import org.springframework.boot.context.properties.bind.BindResult;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.bind.handler.IgnoreTopLevelConverterNotFoundBindHandler;
import org.springframework.boot.context.properties.source.ConfigurationPropertyName;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/**
 * The named provider, context-utility and JSON-config beans are created before this configuration,
 * so the class provider and static property holders used below are ready.
 */
@DependsOn({
	/**
	 * <pre>
	 * 源属性单例
	 * </pre>
	 */
	"mybatisRequestContextProvider",
	/**
	 * <pre>
	 * 源实现单例
	 * </pre>
	 */
	"mybatisConfigProviderProvider",
	/**
	 * <pre>
	 * 源加载类单例
	 * </pre>
	 */
	"mybatisClassProvider", "dw-spring-context-utils",
	"dw-json-config" })
@Configuration
@ConditionalOnClass(MybatisPlusProperties.class)
@AutoConfigureBefore(value = { MybatisPlusAutoConfiguration.class },
		name = { "com.drarenor.app.dao.mybatis.config.DWMybatisPlusMultipleAppAutoConfiguration" })
@ConditionalOnProperty(prefix = "dap.mybatis", value = "basePackage")
public class DWMybatisPlusAutoConfiguration {

	private static final Logger _logger = LoggerFactory
			.getLogger(DWMybatisPlusAutoConfiguration.class);

	@Bean(name = "dw-mybatis-properties")
	@ConditionalOnMissingBean
	public DWMybatisProperties dwMybatisProperties(ApplicationContext context,
			MybatisPlusProperties mybatisPlusProperties) {
		// Defaults to "tenantsid" when unset; it is copied into a system property so code reading
		// System properties (DWMybatisConstants.tenantColumnname) sees the same tenant column name.
		String tenantColumName = context.getEnvironment().getProperty("tenantColumnname", "tenantsid");
		System.setProperty("tenantColumnname", tenantColumName);
		DWMybatisProperties dwMyBatisProperties = null;
		// The whole dap.mybatis subtree is bound into DWMybatisProperties; the handler keeps a
		// missing top-level converter from failing the bind.
		Binder binder = Binder.get(context.getEnvironment());
		BindHandler handler = new IgnoreTopLevelConverterNotFoundBindHandler();
		ConfigurationPropertyName cfgPropertyName = ConfigurationPropertyName
				.of("dap.mybatis");
		BindResult<DWMybatisProperties> bindResult = binder.bind(cfgPropertyName,
				Bindable.of(DWMybatisProperties.class), handler);
		// When nothing under dap.mybatis binds, a default-constructed instance is used instead.
		if (bindResult.isBound()) {
			dwMyBatisProperties = bindResult.get();
		} else {
			dwMyBatisProperties = new DWMybatisProperties();

		}
		_logger.info(dwMyBatisProperties.toString());
		// The comma-separated string becomes the mapper location array, e.g. "a.xml,b.xml" gives
		// ["a.xml", "b.xml"], mutating the shared MybatisPlusProperties bean.
		mybatisPlusProperties
				.setMapperLocations(dwMyBatisProperties.getMapperLocations().split(","));
		return dwMyBatisProperties;
	}

	/**
	 * <pre>
	 * 暂保留，但不建议使用
	 * </pre>
	 */
	@Deprecated
	@Bean(name = "dw-mybatis-dao")
	public DWMybatisDao dwMybatis(SqlSessionFactory sqlSessionFactory) {
		// Builds a DAO on the given SqlSessionFactory under the fixed name dw-mybatis-dao.
		DWMybatisDao dwMybatisDao = new DWMybatisDao();
		dwMybatisDao.setSqlSessionFactory(sqlSessionFactory);
		return dwMybatisDao;
	}

	@Deprecated
	@ConditionalOnMissingBean
	@Bean
	public DapMybatisDao dapMybatisDao(SqlSessionFactory sqlSessionFactory) {
		// Same construction as above, exposed under the DapMybatisDao type and only when no such
		// bean exists; the result is a second, separate instance on the same factory.
		DWMybatisDao dwMybatisDao = new DWMybatisDao();
		dwMybatisDao.setSqlSessionFactory(sqlSessionFactory);
		return dwMybatisDao;
	}

	/**
	 * <pre>
	 * 初始化Mapper Scanner配置
	 * </pre>
	 */
	@Bean
	@ConditionalOnMissingBean
	public MapperScannerConfigurer dwMapperScannerConfigurer(
			@Qualifier("dw-mybatis-properties") DWMybatisProperties dwMybatisProperties) {
		MapperScannerConfigurer dwMapperScanner = new MapperScannerConfigurer();
		// A base package is set only when one is configured; an empty or null value leaves the
		// scanner without one.
		if (!StringUtils.isEmpty(dwMybatisProperties.getBasePackage())) {
			dwMapperScanner.setBasePackage(dwMybatisProperties.getBasePackage());
		}
		return dwMapperScanner;
	}

	/**
	 * <pre>
	 * 管理栏位Mybatis命令拦截器
	 * </pre>
	 */
	@Bean("dw-managementInterceptor")
	@DependsOn({ "dw-dao-properties", "dw-sqlFilterChain" })
	@ConditionalOnMissingBean
	public DWManagementFieldInterceptor managementInterceptor(
			@Qualifier("mybatisClassProvider") MybatisClassProvider classProvider)
			throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		// The resolver class name is read from the static default DAO properties, which is why
		// dw-dao-properties must be created first.
		String mgmtFieldResolverClazz = DWDaoProperties.getDefaultProperties().getMgmtFieldProperties()
				.getMgmtFieldResolver();
		// The class is loaded through the application-layer class provider and built with its
		// no-argument constructor; a class that is not an IDWManagementFieldResolver fails here
		// with a ClassCastException.
		Class<?> resolverClass = classProvider
				.loadApplicationLayerClass(mgmtFieldResolverClazz);
		IDWManagementFieldResolver resolver = (IDWManagementFieldResolver) resolverClass
				.newInstance();
		return new DWManagementFieldInterceptor(resolver);
	}

	/**
	 * <pre>
	 * 加解密Mybatis命令拦截器
	 * </pre>
	 */
	@Bean("dw-cryptoInterceptor")
	@DependsOn({ "dw-dao-properties", "dw-sqlFilterChain" })
	@ConditionalOnMissingBean
	public DWCryptoInterceptor cryptoInterceptor()
			throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		// Built with no arguments; the @DependsOn only makes the DAO properties and SQL filter
		// chain beans exist first.
		return new DWCryptoInterceptor();
	}

	/**
	 * <pre>
	 * Mybatis 拦截器初始
	 * </pre>
	 */
	@Bean
	@DependsOn({ "dw-managementInterceptor", "dw-cryptoInterceptor" })
	@ConditionalOnMissingBean
	public MybatisPlusInterceptor mybatisPlusInterceptor() {
		// Inner interceptors run in the order they are added, so the tenant condition is added
		// before pagination.
		MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
		TenantLineHandler tenantLineHandler = new DWMybatisTenantLineHandler();
		interceptor.addInnerInterceptor(
				new DWMybatisTenantLineInnerInterceptor(tenantLineHandler));
		PaginationInnerInterceptor paginationInnerInterceptor = new PaginationInnerInterceptor();
		interceptor.addInnerInterceptor(paginationInnerInterceptor);
		// Last, so the operation log collects the SQL as it is sent.
		interceptor.addInnerInterceptor(new DWMybatistLogOperationSQLInnerInterceptor());

		return interceptor;
	}
}
