/*
 * Reads every entry under spring.data.mongodb.dynamic.pool and, for each key, builds a Mongo
 * client, database factory, template and GridFS template, registering each as a singleton named
 * after that key. The container calls the Aware setters before registerBeanDefinitions, so the
 * bean factory, environment and resource loader are set before the three-argument overload does
 * the work. That overload binds the properties, checks that cluster and type come as a pair, and
 * then registers the beans. Connection details for all keys are computed before the per-key loop
 * starts. Pools with transactions enabled also get a transaction manager and template, and if any
 * pool does, one marker bean is registered after the loop.
 */
package com.drarenor.app.autoconfigure;

import com.drarenor.app.autoconfigure.properties.DWMongodbProperties;
import com.drarenor.app.autoconfigure.support.DWMappingMongoConverterSupport;
import com.drarenor.app.autoconfigure.support.DWMongoClientSupport;
import com.drarenor.app.autoconfigure.support.DWMongoDatabaseFactoryDependentConfigurationSupport;
import com.drarenor.app.autoconfigure.support.DWMongoDatabaseFactorySupport;
import com.mongodb.client.MongoClient;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanNameGenerator;
import org.springframework.boot.autoconfigure.mongo.MongoConnectionDetails;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.InvalidConfigurationPropertyValueException;
import org.springframework.boot.ssl.SslBundles;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.data.mongodb.MongoTransactionManager;
import org.springframework.data.mongodb.core.MongoDatabaseFactorySupport;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.convert.MappingMongoConverter;
import org.springframework.data.mongodb.core.convert.MongoCustomConversions;
import org.springframework.data.mongodb.core.mapping.MongoMappingContext;
import org.springframework.data.mongodb.gridfs.GridFsTemplate;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.StringUtils;

/**
 * <p>
 *  定義 Multiple Mongo bean 供使用
 * </p>
 */
public class DWMultiMongodbRegistrar implements ImportBeanDefinitionRegistrar, BeanFactoryAware, EnvironmentAware, ResourceLoaderAware {

	/**
	 * Root key under which each named pool binds as one map entry; for example
	 * spring.data.mongodb.dynamic.pool.orders.cluster binds to the entry with key orders.
	 */
	private static final String MULTIPLE_MONGODB_PREFIX = "spring.data.mongodb.dynamic.pool";

	/**
	 * Name templates are filled with the pool key via formatted, so for key orders the client is
	 * registered as orders-mongoClient.
	 */
	private static final String BEAN_NAME_PATTERN_MONGO_CLIENT = "%s-mongoClient";
	private static final String BEAN_NAME_PATTERN_MONGO_DATABASE_FACTORY = "%s-mongoDataBaseFactory";
	private static final String BEAN_NAME_PATTERN_MONGO_TEMPLATE = "%s-mongoTemplate";
	private static final String BEAN_NAME_PATTERN_GRID_FS_TEMPLATE = "%s-gridFsTemplate";
	private static final String BEAN_NAME_PATTERN_MONGO_TRANSACTION_MANAGER = "%s-mongoTransactionManager";
	private static final String BEAN_NAME_PATTERN_MONGO_TRANSACTION_TEMPLATE = "%s-mongoTransactionTemplate";
	/**
	 * This name is fixed, so the marker is registered at most once, however many pools enable
	 * transactions.
	 */
	private static final String BEAN_NAME_MULTI_TRANSACTION_MANAGER_AWARED = "multiTransactionManagerAwared";
	
	/**
	 * Set in setBeanFactory; the configurable type is needed because beans are added through
	 * registerSingleton.
	 */
	private ConfigurableListableBeanFactory beanFactory;
    private Environment environment;
    private ResourceLoader resourceLoader;
	
	@Override
	public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry, BeanNameGenerator importBeanNameGenerator) {
        // When no bean named sslBundles exists, a provider whose getIfAvailable returns null is
        // passed instead, so the connection-detail code still receives a non-null provider.
        ObjectProvider<SslBundles> sslBundles = null;
        if (beanFactory.containsBean("sslBundles")) {
        	sslBundles = beanFactory.getBeanProvider(SslBundles.class);
        } else {
        	sslBundles = new ObjectProvider<SslBundles>() {
				public SslBundles getIfAvailable() throws BeansException {
					return null;
				}
        	};

        }
		// Binding yields an empty map when the prefix is absent, and then the per-key loop
		// registers nothing.
		Map<String, DWMongodbProperties> dwMultiMongoProperties = bindDWMongodbProperties(this.environment);
		validateDWMongodbProperties(dwMultiMongoProperties);
		
		// registerBeans declares the checked ClassNotFoundException, which this overridden
		// signature cannot throw, so it is rethrown wrapped in a RuntimeException.
		try {
			registerBeans(dwMultiMongoProperties, sslBundles);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The framework calls the three-argument overload, whose default implementation would delegate
	 * here; since that overload is overridden above, this body is left empty.
	 */
	@Override
	public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {
	}

	/**
	 * Binder.get reads the environment's property sources, and each child key under the prefix
	 * becomes one map entry holding a DWMongodbProperties.
	 */
	private Map<String, DWMongodbProperties> bindDWMongodbProperties(Environment environment) {
		Binder binder = Binder.get(environment);
		
		return binder.bind(MULTIPLE_MONGODB_PREFIX, Bindable.mapOf(String.class, DWMongodbProperties.class))
					 .orElse(new HashMap<>());
	}
	
	/**
	 * Cluster and type must be given together: if only one is set, startup fails with an exception
	 * naming the missing key, e.g. spring.data.mongodb.dynamic.pool.orders.type when only cluster
	 * is set. If both are absent, the check passes.
	 */
	private void validateDWMongodbProperties(Map<String, DWMongodbProperties> dwMultiMongoProperties) {
		dwMultiMongoProperties.forEach((key, dwMongodbProperties) -> {
			if (StringUtils.hasText(dwMongodbProperties.getCluster()) && 
					!StringUtils.hasText(dwMongodbProperties.getType()) ) {

				String propertyKey = MULTIPLE_MONGODB_PREFIX + "." + key + ".type";

				// The rejected value is given as null because the property has no value.
				throw new InvalidConfigurationPropertyValueException(propertyKey, null, "Not allow null");
			} 
			
			if (!StringUtils.hasText(dwMongodbProperties.getCluster()) && StringUtils.hasText(dwMongodbProperties.getType()) ) {
				String propertyKey = MULTIPLE_MONGODB_PREFIX + "." + key + ".cluster";

				throw new InvalidConfigurationPropertyValueException(propertyKey, null, "Not allow null");
			}
		});
	}
	
	private void registerBeans(Map<String, DWMongodbProperties> dwMultiMongoProperties, ObjectProvider<SslBundles> sslBundles) throws ClassNotFoundException {

		// A captured local must be effectively final, so the lambda records through this
		// AtomicBoolean that some pool enabled transactions.
		AtomicBoolean registedTransactionBeans = new AtomicBoolean(false);
		
		// Connection details are built for all keys in one call, then looked up inside the loop by
		// the same key.
		Map<String, MongoConnectionDetails> multiMongoConnectionDetails = DWMongoClientSupport.customizedMongoConnectionDetails(dwMultiMongoProperties, sslBundles);
		
		dwMultiMongoProperties.forEach((key, dwMongodbProperties) -> {
			// Fills in the uri from cluster or host settings where needed and returns the same
			// object, so every later step sees the resulting uri.
			dwMongodbProperties = DWMongodbProperties.Builder.determineUri(dwMongodbProperties);

			MongoConnectionDetails mongoConnectionDetails = multiMongoConnectionDetails.get(key);
			MongoClient mongoClient = DWMongoClientSupport.customizeMongoClient(dwMongodbProperties, mongoConnectionDetails);
            // Instances are created here and registered as finished singletons, and each later
            // step uses the instance just built rather than looking it up by name.
            this.beanFactory.registerSingleton(BEAN_NAME_PATTERN_MONGO_CLIENT.formatted(key), mongoClient);
			
            MongoDatabaseFactorySupport mongoDatabaseFactorySupport = DWMongoDatabaseFactorySupport.customizedMongoDatabaseFactorySupport(mongoClient, dwMongodbProperties, mongoConnectionDetails);
            this.beanFactory.registerSingleton(BEAN_NAME_PATTERN_MONGO_DATABASE_FACTORY.formatted(key), mongoDatabaseFactorySupport);
			
            // Conversions, mapping context and converter are built per pool but not registered as
            // beans; the converter is passed into the template below.
            MongoCustomConversions mongoCustomConversions = DWMappingMongoConverterSupport.customizedMongoCustomConversions();
            MongoMappingContext mongoMappingContext = DWMappingMongoConverterSupport.customizeMongoMappingContext(dwMongodbProperties, mongoCustomConversions, this.environment, this.resourceLoader);
            MappingMongoConverter mappingMongoConverter = DWMappingMongoConverterSupport.customizeMappingMongoConverter(mongoDatabaseFactorySupport, mongoMappingContext, mongoCustomConversions);

            MongoTemplate mongoTemplate = DWMongoDatabaseFactoryDependentConfigurationSupport.customizeMongoTemplate(mongoDatabaseFactorySupport, mappingMongoConverter);
            this.beanFactory.registerSingleton(BEAN_NAME_PATTERN_MONGO_TEMPLATE.formatted(key), mongoTemplate);

            // GridFS needs both this pool's database factory and its template, so it is built only
            // after both exist.
            GridFsTemplate gridFsTemplate = DWMongoDatabaseFactoryDependentConfigurationSupport.customizeGridFsTemplate(
                                                    dwMongodbProperties, mongoDatabaseFactorySupport, mongoTemplate, mongoConnectionDetails);
            this.beanFactory.registerSingleton(BEAN_NAME_PATTERN_GRID_FS_TEMPLATE.formatted(key), gridFsTemplate);
            
            // A missing transaction block (null) counts as disabled, so transaction beans are
            // created only when the block exists and is enabled.
            if (dwMongodbProperties.getTransaction() != null && dwMongodbProperties.getTransaction().isEnabled()) {
                MongoTransactionManager mongoTransactionManager = new MongoTransactionManager(mongoDatabaseFactorySupport);
                this.beanFactory.registerSingleton(BEAN_NAME_PATTERN_MONGO_TRANSACTION_MANAGER.formatted(key), mongoTransactionManager);
                
                // The template wraps this pool's own manager, so work run through
                // orders-mongoTransactionTemplate uses the orders database factory.
                TransactionTemplate mongoTransactionTemplate = new TransactionTemplate(mongoTransactionManager);
                this.beanFactory.registerSingleton(BEAN_NAME_PATTERN_MONGO_TRANSACTION_TEMPLATE.formatted(key), mongoTransactionTemplate);
                
                registedTransactionBeans.set(true);
            }
            
		});
		
		// Runs once after all pools; if no pool enabled transactions, no marker bean is
		// registered.
		if (registedTransactionBeans.get()) {
			DWMultiTransactionManagerAwared dwMultiTransactionManagerAwared = new DWMultiTransactionManagerAwared();			
			this.beanFactory.registerSingleton(BEAN_NAME_MULTI_TRANSACTION_MANAGER_AWARED, dwMultiTransactionManagerAwared);
		}
		
	}
	
	/**
	 * The cast assumes the container passes a ConfigurableListableBeanFactory; any other factory
	 * type fails here with a ClassCastException.
	 */
	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = (ConfigurableListableBeanFactory) beanFactory;
	}

	
	@Override
	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}

	@Override
	public void setResourceLoader(ResourceLoader resourceLoader) {
		this.resourceLoader = resourceLoader;
	}
	
}
