/*
 * Turned on only when the service-invocation usage property is exactly "true", this configuration
 * wraps every method of DWService and its subtypes with a usage interceptor and builds a recorder
 * backed by a bounded thread pool. On a cron schedule it triggers that recorder's upload. The
 * recorder bean method stores its result in a field that the scheduled method later reads.
 * Interceptor settings, pool sizes and client credentials all come from the Spring Environment.
 */
package com.drarenor.app.cloud.resources.configuration;

import com.drarenor.app.cloud.resources.aop.ServiceInvocationUsageMethodInterceptor;
import com.drarenor.app.cloud.resources.aop.ServiceInvocationUsageRecorder;
import com.drarenor.app.cloud.resources.aop.UsageRecorderProperties;
import com.drarenor.app.cloud.resources.aop.UsageRecorderThreadFactory;
import com.drarenor.app.eai.DWEAIProperties;
import com.drarenor.dap.middleware.lmc.LMCClient;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration
@EnableScheduling
@ConditionalOnProperty(name = "dap.cloud-resource.usage.service-invocation.enabled", havingValue = "true", matchIfMissing = false)
public class ServiceInvokeRecordConfiguration {

	private static Log log = LogFactory.getLog(ServiceInvokeRecordConfiguration.class);
	/**
	 * Set only when the recorder bean is created; until then it stays null and scheduled uploads
	 * are skipped.
	 */
	private ServiceInvocationUsageRecorder recorder;

	@Bean
	public DefaultPointcutAdvisor serviceInvokePointcutAdvisor(
			ServiceInvocationUsageMethodInterceptor serviceInvocationUsageMethodInterceptor) {
		log.info("ServiceInvokeRecordConfiguration is enabled! prepare ServiceInvocationUsageMethodInterceptor...");
		// The trailing plus widens the match to DWService and every subtype, so all methods
		// declared in implementing classes are advised.
		String expression = "within(com.drarenor.app.service.DWService+)";
		AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
		pointcut.setExpression(expression);
		DefaultPointcutAdvisor advisor = new DefaultPointcutAdvisor();
		advisor.setPointcut(pointcut);
		advisor.setAdvice(serviceInvocationUsageMethodInterceptor);
		return advisor;
	}

	@Bean
	public ServiceInvocationUsageRecorder serviceInvocationUsageRecorder(@Autowired Environment environment) {
		// The property prefix is spelled "tread-pool", so properties must be set under that exact
		// name to take effect.
		int corePoolSize = environment.getProperty("dap.cloud-resource.usage.tread-pool.corePoolSize", Integer.class,
				5);
		int maximumPoolSize = environment.getProperty("dap.cloud-resource.usage.tread-pool.maximumPoolSize",
				Integer.class, 10);
		// The default of 30 seconds is converted to 30000 and paired with MILLISECONDS below, so a
		// configured value is read as milliseconds.
		long keepAliveTime = environment.getProperty("dap.cloud-resource.usage.tread-pool.keepAliveTime", Long.class,
				TimeUnit.SECONDS.toMillis(30));
		int workQueueSize = environment.getProperty("dap.cloud-resource.usage.tread-pool.workQueueSize", Integer.class,
				5);
		int uploadBatchSize = environment.getProperty("dap.cloud-resource.usage.uploadBatchSize", Integer.class, 10);
		// Threads beyond corePoolSize start only once the queue of workQueueSize is full; with the
		// defaults, at most 10 running plus 5 queued tasks fit before the default handler rejects
		// new ones.
		ExecutorService executorService = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime,
				TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(workQueueSize),
				new UsageRecorderThreadFactory("cr-usage-srv-inv"));
		this.recorder = new ServiceInvocationUsageRecorder(executorService, uploadBatchSize);
		return this.recorder;
	}

	@Bean
	public ServiceInvocationUsageMethodInterceptor srvInvUsageMethodInterceptor(
			ObjectProvider<DWEAIProperties> dweaiPropertiesObjectProvider, @Autowired Environment environment) {
		UsageRecorderProperties properties = new UsageRecorderProperties();
		// Falls back to "unknown" when appId is unset.
		properties.setAppId(environment.getProperty("appId", "unknown"));
		DWEAIProperties dweaiProperties = dweaiPropertiesObjectProvider.getIfAvailable();
		// Without EAI properties the endpoint paths are simply left unset and only a warning is
		// logged.
		if (dweaiProperties == null) {
			Log log = LogFactory.getLog(ServiceInvokeRecordConfiguration.class);
			log.warn("ServiceInvokeRecordConfiguration can not get the DWEAIProperties information!");
		} else {
			properties.setEaiEndPointPath(dweaiProperties.getRestfulServicePath());
			properties.setEaiCallbackEndPointPath(dweaiProperties.getRestfulServiceCallbackPath());
		}
		// An absent property parses to false, so both flags stay off unless set to "true".
		properties.setLogProcess(Boolean.parseBoolean(
				environment.getProperty("dap.cloud-resource.usage.service-invocation.logProcess")));
		properties.setExcludeAnonymousAPI(Boolean.parseBoolean(environment
				.getProperty("dap.cloud-resource.usage.service-invocation.exclude-anonymous-api")));
		String excludeUri = environment.getProperty("dap.cloud-resource.usage.service-invocation.exclude", "");
		if (excludeUri.length() > 0) {
			// Entries are trimmed and de-duplicated, so "a, b ,a" yields the set {a, b}; an empty
			// property leaves the set untouched.
			List<String> excludeList = Arrays.asList(excludeUri.split(","));
			properties.setExcludeSet(excludeList.stream().map(String::trim).collect(Collectors.toSet()));
		}
		String includeUri = environment.getProperty("dap.cloud-resource.usage.service-invocation.include", "");
		if (includeUri.length() > 0) {
			List<String> includeList = Arrays.asList(includeUri.split(","));
			properties.setIncludeSet(includeList.stream().map(String::trim).collect(Collectors.toSet()));
		}
		properties.setAppIdFromParams(Boolean.parseBoolean(
				environment.getProperty("dap.cloud-resource.usage.service-invocation.appid.from.params.enabled")));
		// Defaults to index 0; a value that is not an integer throws NumberFormatException and
		// fails bean creation.
		properties.setAppIdIndex(Integer.parseInt(
				environment.getProperty("dap.cloud-resource.usage.service-invocation.appid.from.params.index", "0")));
		return new ServiceInvocationUsageMethodInterceptor(properties);
	}

	@Bean
	public LMCClient lmcClient(Environment environment) {
		// All four values are read without defaults, so any missing property is passed to the
		// client as null.
		String appId = environment.getProperty("appId");
		String lmcUrl = environment.getProperty("lmcUrl");
		String appToken = environment.getProperty("iamApToken");
		String appSecret = environment.getProperty("iamApSecret");
		return new LMCClient(lmcUrl, appId, appToken, appSecret);
	}

	/**
	 * Without an override the cron expression fires at second 0 of every fifth minute.
	 */
	@Scheduled(cron = "${dap.cloud-resource.usage.uploadScheduleCronExpression:0 0/5 * * * *}")
	public void upload() {
		if (recorder != null) {
			log.info("ServiceInvokeRecord scheduled upload...");
			recorder.upload();
		}
	}
}
