/*
 * Builds the EAI settings bean from environment properties. Only when the required properties are
 * present does it also build the MongoDB client, the fasync task service, the service instance
 * service and the compensation beans. The conditional beans depend on each other through their
 * parameters, and compensationService needs beans that exist only when fasyncMongoDatabaseName is
 * set. That is why its condition names that property alongside its own.
 */
package com.drarenor.app.eai;

import com.drarenor.app.eai.fasynctask.FasyncTaskService;
import com.drarenor.app.eai.fasynctask.compensation.CompensationService;
import com.drarenor.app.eai.fasynctask.compensation.CompensationStartUpEvent;
import com.drarenor.app.eai.serviceinstance.ServiceInstanceService;
import com.drarenor.http.client.DWHttpClient;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * The EAI settings of the application (DWEAIProperties, also made the shared instance) and, when
 * fasyncMongoDatabaseName is set, the MongoDB storage of fasync tasks and of this instance's
 * reports; when dap.eai.fasync-task.compensation.url is set too, the compensation of the tasks of
 * instances that stopped reporting.
 */
@Configuration
public class DWEAIAutoConfiguration {

	@Bean
	public DWEAIProperties dwEaiProperties(Environment environment) throws UnknownHostException {
		// appId is the fallback for the host product, id and uid, so leaving every eaiHost setting
		// unset makes all three equal to appId.
		String appId = environment.getProperty("appId");
		DWEAIProperties properties = new DWEAIProperties();
		properties.setRestfulServiceBasePath(environment.getProperty("eaiRestfulUrl", DWEAIProperties.DEFAULT_BASE_PATH));
		properties.setRestfulServicePathIdentifier(environment.getProperty("eaiRestfulCustomId"));
		properties.setServerUrl(environment.getProperty("eaiUrl"));
		properties.setServerRegisterServicePath(environment.getProperty("eaiUrlRegSrv", "/CROSS/RESTful/regSrv"));
		properties.setHostProd(environment.getProperty("eaiHostProd", appId));
		properties.setHostVer(environment.getProperty("eaiHostVer", DWEAIProperties.DEFAULT_HOST_VER));
		properties.setHostId(environment.getProperty("eaiHostId", appId));
		properties.setHostUid(environment.getProperty("eaiHostUid", appId));
		// The local host address is looked up even when eaiHostIp is set, because the default
		// argument is evaluated first. A failed lookup throws UnknownHostException and stops this
		// bean from being created.
		properties.setHostIp(environment.getProperty("eaiHostIp", InetAddress.getLocalHost().getHostAddress()));
		DWEAIAttachAppAuthProperties appAuthProperties = properties.getAttachAppAuthProperties();
		// An unset property means disabled.
		appAuthProperties.setEnabled(environment.getProperty("eaiAttachAppAuthEnable", Boolean.class, false));
		appAuthProperties.setAppToken(environment.getProperty(DWEAIAttachAppAuthProperties.PROPERTY_IAM_AP_TOKEN, ""));
		appAuthProperties.setAppSecret(environment.getProperty(DWEAIAttachAppAuthProperties.PROPERTY_IAM_AP_SECRET, ""));
		// For example, " A, ,B " splits into " A", " " and "B ", which are trimmed to A, an empty
		// string and B. Dropping the empty one leaves the set {A, B}, and an unset property gives
		// an empty set.
		appAuthProperties.setExcludeProdSet(Arrays.stream(environment.getProperty("eaiAttachAppAuthExcludeProds", "").split(","))
				.map(String::trim).filter(prod -> !prod.isEmpty()).collect(Collectors.toSet()));
		// Also stored as the static shared instance, so code outside Spring sees the same object
		// the context holds.
		DWEAIProperties.setProperties(properties);
		return properties;
	}

	@Bean
	@ConditionalOnProperty("fasyncMongoDatabaseName")
	public MongoClient fasyncMongoClient(Environment environment) {
		return new MongoClient(new MongoClientURI(environment.getProperty("spring.data.mongodb.uri", "mongodb://127.0.0.1:27017")));
	}

	@Bean
	@ConditionalOnProperty("fasyncMongoDatabaseName")
	public FasyncTaskService fasyncTaskService(MongoClient fasyncMongoClient, Environment environment) {
		return new FasyncTaskService(fasyncMongoClient, environment);
	}

	/**
	 * Spring calls startUp after construction and injection, before the bean is handed to anything
	 * that depends on it.
	 */
	@Bean(initMethod = "startUp")
	@ConditionalOnProperty("fasyncMongoDatabaseName")
	public ServiceInstanceService serviceInstanceService(Environment environment, MongoClient fasyncMongoClient) {
		return new ServiceInstanceService(environment, fasyncMongoClient);
	}

	@Bean
	@ConditionalOnProperty({"fasyncMongoDatabaseName", "dap.eai.fasync-task.compensation.url"})
	public CompensationService compensationService(Environment environment, ServiceInstanceService serviceInstanceService,
			FasyncTaskService fasyncTaskService, DWEAIProperties dwEaiProperties, ObjectProvider<DWHttpClient> httpClient,
			RedissonClient redisson) {
		// An existing DWHttpClient bean is used if there is one; otherwise a new client is made
		// with its no-argument constructor. RedissonClient has no such fallback, so a bean of that
		// type must exist.
		return new CompensationService(environment, serviceInstanceService, fasyncTaskService, dwEaiProperties,
				httpClient.getIfAvailable(DWHttpClient::new), redisson);
	}

	@Bean
	@ConditionalOnProperty({"fasyncMongoDatabaseName", "dap.eai.fasync-task.compensation.url"})
	public CompensationStartUpEvent compensationStartUpEvent(CompensationService compensationService,
			ApplicationArguments applicationArguments) {
		return new CompensationStartUpEvent(compensationService, applicationArguments);
	}
}
