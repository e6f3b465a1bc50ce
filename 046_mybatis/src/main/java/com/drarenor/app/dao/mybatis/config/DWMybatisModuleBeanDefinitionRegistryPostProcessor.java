/*
 * Registers MyBatis mapper beans and loads mapper XML into the shared MyBatis Configuration while
 * bean definitions are still being registered. Spring first hands over the application context,
 * then calls postProcessBeanDefinitionRegistry. That method runs the MapperScannerConfigurer to
 * register mapper interfaces, then parses every XML resource matched by the MyBatis-Plus mapper
 * locations into the SqlSessionFactory's configuration. postProcessBeanFactory does nothing.
 */
package com.drarenor.app.dao.mybatis.config;

import com.baomidou.mybatisplus.autoconfigure.MybatisPlusProperties;
import com.drarenor.app.module.spring.SpringContextUtils;

import java.io.IOException;

import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.mapper.MapperScannerConfigurer;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.io.Resource;

/**
 * Add mapper resouces to  org.apache.ibatis.session.Configuration
 *
 */
public class DWMybatisModuleBeanDefinitionRegistryPostProcessor implements BeanDefinitionRegistryPostProcessor, ApplicationContextAware {
    /**
     * Its mapper locations are the patterns iterated below; the auto-configuration fills them from
     * the comma-split dap.mybatis mapper locations.
     */
    MybatisPlusProperties mybatisPlusProperties;
    /**
     * Set by setApplicationContext, which Spring calls before postProcessBeanDefinitionRegistry;
     * both methods below need it.
     */
    ApplicationContext applicationContext;

    public DWMybatisModuleBeanDefinitionRegistryPostProcessor(MybatisPlusProperties mybatisPlusProperties){
        this.mybatisPlusProperties = mybatisPlusProperties;
    }
    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
        // The scanner comes from the static context holder, not from the registry, and is driven
        // by hand. It gets the context first so it can resolve its settings before registering
        // mapper bean definitions.
        MapperScannerConfigurer mapperConfigurer = SpringContextUtils.getContext().getBean(MapperScannerConfigurer.class);
        mapperConfigurer.setApplicationContext(this.applicationContext);
        mapperConfigurer.postProcessBeanDefinitionRegistry(registry);



        // Fetching the factory here creates it early, so the XML below is added to the same
        // Configuration that the rest of the application uses.
        SqlSessionFactory sqlSessionFactory = SpringContextUtils.getContext().getBean(SqlSessionFactory.class);
        org.apache.ibatis.session.Configuration configuration = sqlSessionFactory.getConfiguration();
        // Each location is a Spring resource pattern, so one entry such as a classpath wildcard
        // can match many files, or none.
        for(String mapperLocation:mybatisPlusProperties.getMapperLocations()){
            Resource [] resources = null;
            try {
                resources = this.applicationContext.getResources(mapperLocation);
                for(Resource r:resources){
                    // Passing the configuration's shared SQL fragment map lets includes in one XML
                    // file resolve fragments defined in files parsed earlier.
                    XMLMapperBuilder xmlMapperBuilder = new XMLMapperBuilder(r.getInputStream(),configuration,r.toString(),configuration.getSqlFragments());
                    xmlMapperBuilder.parse();
                }
            } catch (IOException e) {
                // A resource that cannot be resolved or read stops registry processing with an
                // unchecked exception.
                throw new RuntimeException(e);
            }

        }

        return;
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        return;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
        return;
    }
}
