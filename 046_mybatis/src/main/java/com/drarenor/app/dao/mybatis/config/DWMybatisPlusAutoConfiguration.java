/*
 * Sets up MyBatis-Plus for this application when MybatisPlusProperties is on the classpath and
 * dap.mybatis.basePackage is set. It runs before MyBatis-Plus's own auto-configuration so that
 * MyBatis-Plus sees the mapper locations set here. Settings are bound from the dap.mybatis prefix
 * into DWMybatisProperties, and its mapper locations are copied into MybatisPlusProperties. Those
 * same settings feed the mapper scanner's base package. Further beans build a management-field
 * interceptor from a configured resolver class and a MyBatis-Plus interceptor chain with tenant
 * and pagination handling.
 */
package com.drarenor.app.dao.mybatis.config;

import com.baomidou.mybatisplus.autoconfigure.MybatisPlusAutoConfiguration;
import com.baomidou.mybatisplus.autoconfigure.MybatisPlusProperties;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.handler.TenantLineHandler;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import com.ctrip.framework.apollo.core.utils.StringUtils;
import com.drarenor.app.common.DWApplicationClassLoader;
import com.drarenor.app.dao.filter.IDWManagementFieldResolver;
import com.drarenor.app.dao.mybatis.DWMybatisDao;
import com.drarenor.app.dao.mybatis.DWMybatisProperties;
import com.drarenor.app.dao.mybatis.interceptor.DWManagementFieldInterceptor;
import com.drarenor.app.dao.mybatis.interceptor.DWMybatisTenantLineHandler;
import com.drarenor.app.dao.mybatis.interceptor.DWMybatisTenantLineInnerInterceptor;
import com.drarenor.app.dao.properties.DWDaoProperties;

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

@Configuration
@ConditionalOnClass({MybatisPlusProperties.class})
@ConditionalOnProperty(prefix = "dap.mybatis", value = "basePackage")
@AutoConfigureBefore(MybatisPlusAutoConfiguration.class)
public class DWMybatisPlusAutoConfiguration {
    private static final Logger _logger = LoggerFactory.getLogger(DWMybatisPlusAutoConfiguration.class);

    @ConditionalOnMissingBean
    @Bean(name = "dw-mybatis-properties")
    public DWMybatisProperties dwMybatisProperties(ApplicationContext applicationContext, MybatisPlusProperties mybatisPlusProperties) {
        // The tenant column name falls back to tenantsid when the environment lacks
        // tenantColumnname. It is copied into a JVM system property so that code reading System
        // properties sees the same value.
        String tenantColumName = applicationContext.getEnvironment().getProperty("tenantColumnname","tenantsid");
        System.setProperty("tenantColumnname",tenantColumName);

        DWMybatisProperties dwMyBatisProperties = null;
        Binder binder = Binder.get(applicationContext.getEnvironment());
        // The handler ignores a missing top-level converter for the dap.mybatis prefix, so binding
        // proceeds property by property.
        BindHandler handler = new IgnoreTopLevelConverterNotFoundBindHandler();
        ConfigurationPropertyName configurationPropertyName = ConfigurationPropertyName.of("dap.mybatis");
        BindResult<DWMybatisProperties> bindResult = binder.bind(
                configurationPropertyName, Bindable.of(DWMybatisProperties.class), handler);
        // If nothing under dap.mybatis binds, a default DWMybatisProperties is used instead.
        if(bindResult.isBound()){
            dwMyBatisProperties = bindResult.get();
        }else{
            dwMyBatisProperties = new DWMybatisProperties();
        }
        _logger.info(dwMyBatisProperties.toString());

        mybatisPlusProperties.setMapperLocations(dwMyBatisProperties.getMapperLocations().split(","));

        return dwMyBatisProperties;
    }

    @Deprecated
    @Bean(name = "dw-mybatis-dao")
    public DWMybatisDao dwMybatis(SqlSessionFactory sqlSessionFactory) {
        // The DAO is given the same SqlSessionFactory bean that the registry post-processor loads
        // mapper XML into.
        DWMybatisDao dwMybatisDao = new DWMybatisDao();
        dwMybatisDao.setSqlSessionFactory(sqlSessionFactory);
        return dwMybatisDao;
    }

    @ConditionalOnMissingBean
    @Bean
    public MapperScannerConfigurer dwMapperScannerConfigurer(@Qualifier("dw-mybatis-properties") DWMybatisProperties dwMybatisProperties){
        MapperScannerConfigurer dwMapperScanner = new MapperScannerConfigurer();
        if(!StringUtils.isEmpty(dwMybatisProperties.getBasePackage())){
            dwMapperScanner.setBasePackage(dwMybatisProperties.getBasePackage());
        }
        return dwMapperScanner;
    }

    // DependsOn makes the DAO-properties and tenant beans initialise first, because this method
    // reads the static default DWDaoProperties.
    @Bean({"dw-managementInterceptor"})
    @DependsOn({"dw-dao-properties", "tenantAutoConfiguration"})
    public DWManagementFieldInterceptor managementInterceptor() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        // 取得 mgmtFieldResolverclass 的类名称 ，并生成实例
        String mgmtFieldResolverClazz = DWDaoProperties.getDefaultProperties().getMgmtFieldProperties().getMgmtFieldResolver();
        // The class is loaded through the application's own class loader. newInstance needs an
        // accessible no-argument constructor, and the cast fails if the class does not implement
        // IDWManagementFieldResolver.
        Class mgmtSynMethodInfoClazz = DWApplicationClassLoader.getInstance().loadClass(mgmtFieldResolverClazz);

        IDWManagementFieldResolver mgmtFieldResolver = (IDWManagementFieldResolver) mgmtSynMethodInfoClazz.newInstance();
        return new DWManagementFieldInterceptor(mgmtFieldResolver);
    }

    // Depends on the management interceptor so that bean exists before the MyBatis-Plus
    // interceptor chain is built.
    @Bean
    @DependsOn("dw-managementInterceptor")
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();

        // 租户拦截器
        TenantLineHandler tenantLineHandler = new DWMybatisTenantLineHandler();
        DWMybatisTenantLineInnerInterceptor tenantInterceptor = new DWMybatisTenantLineInnerInterceptor(tenantLineHandler);

        // Inner interceptors run in the order they are added, so the tenant condition is handled
        // before pagination.
        interceptor.addInnerInterceptor(tenantInterceptor);

        // 分页插件
        PaginationInnerInterceptor paginationInnerInterceptor = new PaginationInnerInterceptor();
        interceptor.addInnerInterceptor(paginationInnerInterceptor);

        return interceptor;
    }

}
