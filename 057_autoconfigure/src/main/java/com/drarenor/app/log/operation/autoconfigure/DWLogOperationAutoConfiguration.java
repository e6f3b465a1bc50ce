/*
 * Sets up operation logging from settings under dap.dwlog.operation: it binds the main properties,
 * builds a dedicated DataSource, binds writer thread and pointcut settings, then builds the
 * writer, the DAO, an interceptor and an AspectJ advisor that applies the interceptor. Each bean
 * is gated by @ConditionalOnBean on an earlier bean name. The main properties bean gates the
 * DataSource, thread and pointcut beans; the thread bean gates the writer, the writer gates the
 * DAO, the DAO gates the interceptor, and the pointcut bean gates the advisor. If the first bean
 * is not created, none of the others are registered.
 */
package com.drarenor.app.log.operation.autoconfigure;

import com.drarenor.app.log.operation.aop.DWLogOperationInterceptor;
import com.drarenor.app.log.operation.autoconfigure.condition.DWLogOperationCondition;
import com.drarenor.app.log.operation.autoconfigure.util.AESUtil;
import com.drarenor.app.log.operation.concurrent.DWLogOperationWriter;
import com.drarenor.app.log.operation.config.DWLogOperationPointcutProperties;
import com.drarenor.app.log.operation.config.DWLogOperationProperties;
import com.drarenor.app.log.operation.config.DWLogOperationThreadProperties;
import com.drarenor.app.log.operation.dao.DWLogOperationDaoImp;
import com.drarenor.app.log.operation.dao.ILogOperationDao;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.bind.BindHandler;
import org.springframework.boot.context.properties.bind.BindResult;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.bind.handler.IgnoreTopLevelConverterNotFoundBindHandler;
import org.springframework.boot.context.properties.source.ConfigurationPropertyName;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;

/**
 * DWLogOperation自動配置類別
 *
 */
@Configuration
public class DWLogOperationAutoConfiguration {

    /**
     * Shared by every bean method to log the settings and objects it resolved.
     */
    private static final Log LOGGER_ = LogFactory.getLog(DWLogOperationAutoConfiguration.class);

    /**
     * 透過配置檔設定內容建立設定檔
     *
     * @param context
     * @return
     */
    @Bean(name = "dw-log-operation-configuration-properties")
    @Conditional(DWLogOperationCondition.class)
    @ConditionalOnMissingBean
    @ConditionalOnProperty(prefix = "dap.dwlog.operation", value = "enabled", havingValue = "true", matchIfMissing = false)
    public DWLogOperationProperties dwLogOperationConfigProperties(ApplicationContext context) {
		// Created only when DWLogOperationCondition matches and dap.dwlog.operation.enabled is
		// exactly "true"; a missing key counts as disabled.
		DWLogOperationProperties logOperationProperties = null;

		 // 是否啟用
		boolean operateLogEnabled = DWLogOperationCondition.isLogOperationEnabled(context.getEnvironment());
		// When the environment check reports disabled, a default-constructed object is returned
		// instead of a bound one, so the bean still exists and the dependent beans below can still
		// register.
		if(operateLogEnabled) {
			Binder binder = Binder.get(context.getEnvironment());
			BindHandler handler = new IgnoreTopLevelConverterNotFoundBindHandler();
			ConfigurationPropertyName cfgPropertyName = ConfigurationPropertyName.of("dap.dwlog.operation");
			BindResult<DWLogOperationProperties> bindResult = binder.bind(cfgPropertyName,
					Bindable.of(DWLogOperationProperties.class), handler);
			// get() throws NoSuchElementException if nothing under the prefix was bound; there is
			// no fallback to defaults here, unlike the thread and pointcut beans.
			logOperationProperties = bindResult.get();
		}else {
			logOperationProperties = new DWLogOperationProperties();
		}
		LOGGER_.info(logOperationProperties.toString());
        return logOperationProperties;
    }

    @Bean(name = "dw-log-operation-db-dataSource")
    @ConditionalOnBean(name = "dw-log-operation-configuration-properties")
    public DataSource dwLogOperationDaoDataSource(ApplicationContext context, @Qualifier("dw-log-operation-configuration-properties") DWLogOperationProperties logOperationProperties) {
        // 密碼解密要用到的key
        String dbPasswordEncryptionKey = context.getEnvironment().getProperty("dap.dwlog.operation.datasource.password.encryption.key");
        // Decryption runs only for a non-null key with visible characters; a key of "  " is
        // treated as absent, and the password is then bound as written.
        if (dbPasswordEncryptionKey != null && !"".equals(dbPasswordEncryptionKey.trim())) {
            // 解密完成的密碼
            String dbPassword = context.getEnvironment().getProperty("dap.dwlog.operation.datasource.password");
            // The configured value is taken as ciphertext and replaced by the AESUtil.decode
            // result for this key.
            dbPassword = AESUtil.decode(dbPassword, dbPasswordEncryptionKey);

            // 放到環境變數MapPropertySource物件
            Map<String, Object> dbPasswordDecodeMap = new HashMap<>();
            dbPasswordDecodeMap.put("dap.dwlog.operation.datasource.password", dbPassword);
            // The map is added first among the environment's property sources, so its decoded
            // password overrides the encrypted value from every other source on later lookups.
            PropertySource dapApplicationPropertysourceDecode = new MapPropertySource("dap-application-propertysource-dwlog-encode", dbPasswordDecodeMap);

            // 處理好的MapPropertySource放到環境變數作為優先讀取設置
            ((ConfigurableEnvironment) context.getEnvironment()).getPropertySources().addFirst(dapApplicationPropertysourceDecode);
        }

    	// The binder is created only after the decoded source has been added, so the datasource
    	// binding below reads the decoded password; binding before that step would pass the
    	// encrypted text to the driver.
    	Binder binder = Binder.get(context.getEnvironment());
		BindHandler handler = new IgnoreTopLevelConverterNotFoundBindHandler();
		// Keys under dap.dwlog.operation.datasource, such as url, username, password and
		// driver-class-name, fill a standard DataSourceProperties, which keeps these log
		// connections apart from the application's own DataSource.
		ConfigurationPropertyName cfgPropertyName = ConfigurationPropertyName.of("dap.dwlog.operation.datasource");
		BindResult<DataSourceProperties> result = binder.bind(cfgPropertyName, Bindable.of(DataSourceProperties.class), handler);
		// This instance is built only to log its implementation class.
		DataSource defaultDataSource = result.get().initializeDataSourceBuilder().build();
        LOGGER_.info("dw-log-operation-db-dataSource: using " + defaultDataSource.getClass().toString());
        // A second DataSource is built from the same bound properties and returned, so the bean is
        // a separate instance of the class logged above.
        return result.get().initializeDataSourceBuilder().build();
    }

    /**
     * Requires the main properties bean; binds writer thread settings for the writer bean below.
     */
    @Bean(name = "dw-log-operation-thread-configuration")
    @ConditionalOnBean(name = "dw-log-operation-configuration-properties")
    public DWLogOperationThreadProperties dwLogOperationThreadProperties(ApplicationContext context) {
    	Binder binder = Binder.get(context.getEnvironment());
		BindHandler handler = new IgnoreTopLevelConverterNotFoundBindHandler();
		ConfigurationPropertyName cfgPropertyName = ConfigurationPropertyName.of("dap.dwlog.operation.writer.thread");
		BindResult<DWLogOperationThreadProperties> bindResult = binder.bind(cfgPropertyName, Bindable.of(DWLogOperationThreadProperties.class), handler);
		DWLogOperationThreadProperties threadProperties = null;
		// isBound is false when no key under dap.dwlog.operation.writer.thread is set, for example
		// when the section is absent; the no-arg defaults are then used.
		if(bindResult.isBound()) {
			// use config->application.yml
			threadProperties = bindResult.get();
		}else {
			// use setting by default.
			threadProperties = new DWLogOperationThreadProperties();
		}
        LOGGER_.info(threadProperties.toString());
		return threadProperties;
    }

    @Bean(name = "dw-log-operation-writer")
    @ConditionalOnBean(name = "dw-log-operation-thread-configuration")
    public DWLogOperationWriter dwLogOperationWriter(@Qualifier("dw-log-operation-db-dataSource") DataSource dataSource, @Qualifier("dw-log-operation-thread-configuration") DWLogOperationThreadProperties threadProperties) {
    	// The writer gets its thread settings and the dedicated log DataSource through setters,
    	// not from the application's default DataSource.
    	DWLogOperationWriter dwLogOperationWriter = new DWLogOperationWriter();
    	dwLogOperationWriter.setThreadProperties(threadProperties);
    	dwLogOperationWriter.setDataSource(dataSource);
        return dwLogOperationWriter;
    }

    /**
     * 初始化DWLog-Operation的Dao
     *
     * @return
     */
    @Bean(name = "dw-log-operation-dao")
    @ConditionalOnBean(name = "dw-log-operation-writer")
    public ILogOperationDao dwLogOperationDao(@Qualifier("dw-log-operation-writer") DWLogOperationWriter dwLogOperationWriter) {
        // The DAO receives the writer in its constructor, making the writer available to the DAO.
        ILogOperationDao dwLogOperationDao = new DWLogOperationDaoImp(dwLogOperationWriter);
        return dwLogOperationDao;
    }

    /**
     * 初始化DWLog-Operation的Interceptor
     *
     * @return
     */
    @Bean(name = "dw-log-operation-interceptor")
    @ConditionalOnBean(name = "dw-log-operation-dao")
    public DWLogOperationInterceptor dwLogOperationInterceptor(@Qualifier("dw-log-operation-configuration-properties") DWLogOperationProperties logOperateProperties, @Qualifier("dw-log-operation-dao") ILogOperationDao dwLogOperationDao) {
        // This instance becomes the advice of the advisor bean at the end of this class.
        DWLogOperationInterceptor dwLogOperationInterceptor = new DWLogOperationInterceptor();
        return dwLogOperationInterceptor;
    }

    /**
     * AOP切入點的設置
     *
     * @param context
     * @return
     */
    @Bean(name = "dw-log-operation-aop-pointcut-configuration")
    @ConditionalOnBean(name = "dw-log-operation-configuration-properties")
    public DWLogOperationPointcutProperties dwLogOperationPointcutProperties(ApplicationContext context) {
    	// Follows the same bind-or-default pattern as the thread settings, under
    	// dap.dwlog.operation.aop.pointcut.
    	Binder binder = Binder.get(context.getEnvironment());
		BindHandler handler = new IgnoreTopLevelConverterNotFoundBindHandler();
		ConfigurationPropertyName cfgPropertyName = ConfigurationPropertyName.of("dap.dwlog.operation.aop.pointcut");
		BindResult<DWLogOperationPointcutProperties> bindResult = binder.bind(cfgPropertyName, Bindable.of(DWLogOperationPointcutProperties.class), handler);
		DWLogOperationPointcutProperties pointcutProperties = null;
		// With no pointcut keys configured, the default-constructed object supplies the expression
		// and order used by the advisor.
		if(bindResult.isBound()) {
			// use set from config->application.yml
			pointcutProperties = bindResult.get();
		}else {
			// use default setting
			pointcutProperties = new DWLogOperationPointcutProperties();
		}

		LOGGER_.info("[DWLogOperationAutoConfiguration] pointcut properties:" + pointcutProperties.toString());
        return pointcutProperties;
    }

    /**
     * AOP切入點的設置
     *
     * @param dwLogOperationInterceptor
     * @param pointcutProperties
     * @return
     */
    @Bean(name = "dw-log-operation-pointcut-advisor")
    @ConditionalOnBean(name = "dw-log-operation-aop-pointcut-configuration")
    public DefaultPointcutAdvisor dwLogOperationPointcutAdvisor(@Qualifier("dw-log-operation-interceptor") DWLogOperationInterceptor dwLogOperationInterceptor, @Qualifier("dw-log-operation-aop-pointcut-configuration") DWLogOperationPointcutProperties pointcutProperties) {
        // The AspectJ expression string from the properties decides which methods the interceptor
        // runs on.
        AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        pointcut.setExpression(pointcutProperties.getExpression());
        DefaultPointcutAdvisor advisor = new DefaultPointcutAdvisor();
        advisor.setPointcut(pointcut);
        advisor.setAdvice(dwLogOperationInterceptor);
        // The order from the properties places this advisor among others on the same method; a
        // lower value runs earlier.
        advisor.setOrder(pointcutProperties.getOrder());
        LOGGER_.info(advisor.toString());
        return advisor;
    }

}
