/*
 * Builds a Quartz scheduler for a single data source and the schedule context around it, both as
 * Spring beans. quartz() builds fixed properties (driver, URL, credentials, misfire threshold)
 * from the environment, lets a distributed worker override the connection settings, and collects
 * the environment's keys. It wraps two lookups and that key set in QuartzProperties, then creates
 * and registers the static DWQuartz. scheduleContext() receives that scheduler by injection and
 * builds the job and schedule services over it. Each scheduler that quartz() creates is kept in a
 * list so onDestroy can shut it down.
 */
package com.drarenor.app.autoconfigure;

import com.drarenor.app.autoconfigure.condition.DWLeaderElectionScheduleCondition;
import com.drarenor.app.autoconfigure.condition.SingleScheduleModeCondition;
import com.drarenor.app.dao.security.AESUtil;
import com.drarenor.app.schedule.DWQuartzProperties;
import com.drarenor.app.schedule.QuartzProperties;
import com.drarenor.app.schedule.context.DWScheduleContext;
import com.drarenor.app.schedule.dbservice.DWScheduleContactDBService;
import com.drarenor.app.schedule.dbservice.DWScheduleDBService;
import com.drarenor.app.schedule.dbservice.DWScheduleRecordDBService;
import com.drarenor.app.schedule.dbservice.DWScheduleTimeDBService;
import com.drarenor.app.schedule.leaderelection.LeaderElectionQuartz;
import com.drarenor.app.schedule.leaderelection.LeaderElectionScheduler;
import com.drarenor.app.schedule.quartz.DWQuartz;
import com.drarenor.app.schedule.quartz.SingleQuartz;
import com.drarenor.app.schedule.service.DWJobService;
import com.drarenor.app.schedule.service.DWScheduleService;
import com.drarenor.app.schedule.util.DistributedScheduleUtils;
import com.drarenor.gateway.DWQuartzStartupEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import jakarta.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;

/**
 * schedule auto configuration
 * 
 */
@Configuration
@DependsOn({"scheduleConfigProvider","scheduleRequestContextProvider","scheduleServiceProvider",
		"scheduleThrowDWExceptionProvider","dw-spring-context-utils","dw-json-config"})
@AutoConfigureBefore(DWDaoAutoConfiguration.class)
@Conditional(SingleScheduleModeCondition.class)
public class SingleScheduleModeAutoConfiguration {
	private final static String KEY_FALSE = "false";
	// Filled by quartz() and read by onDestroy; it stays empty if quartz() never completes.
	private List<SingleQuartz> singleQuartzList = new ArrayList<>();
	private static Log log = LogFactory.getLog(SingleScheduleModeAutoConfiguration.class);


	// Created only under DWLeaderElectionScheduleCondition; the LeaderElectionQuartz it needs is
	// the type that quartz() returns.
	@Bean
	@Conditional(DWLeaderElectionScheduleCondition.class)
	public LeaderElectionScheduler leaderElectionScheduler(
			ConfigurableEnvironment environment
			,LeaderElectionQuartz leaderElectionQuartz) {
		// Long.valueOf throws NumberFormatException for a non-numeric value; with the default
		// 20000 the heartbeat is 20000 + 10000 = 30000.
		long clusterCheckinInterval = Long.valueOf(environment.getProperty("org.quartz.jobStore.clusterCheckinInterval", "20000"));
		// heartbeat is 1.5 times the cluster checkin interval
		long heartbeat = clusterCheckinInterval+(clusterCheckinInterval/2);
		return new LeaderElectionScheduler(heartbeat, leaderElectionQuartz);
	}

	// create the DWQuartz bean
	@Bean(name = "DWQuartz")
	@DependsOn({"dw-rdbMetadataLoader","dw-schedule-properties"})
	public LeaderElectionQuartz quartz(
			ConfigurableEnvironment environment
			, @Qualifier("dap-application-propertysource") PropertySource dapApplicationPropertySource
			)throws Exception{
		// fixed value properties
		Properties fixedValueProperties = new Properties();
		
		// jdbcDriverClassName, default ""
		fixedValueProperties
		.setProperty("org.quartz.dataSource.quartzDataSource.driver",
				environment.getProperty("jdbcDriverClassName", ""));
		
		// set database url
		// 1.get dbUrl from the environment
		String dbUrl = environment.getProperty("dbUrl");
		
		// 2.dbUrl is blank: build it from its parts
		if(StringUtils.isBlank(dbUrl)) {
			// 3.get dbUrlType、dbUrlHost、dbUrlPort、dbUrlDatabase、dbUrlArgs
			String dbUrlType = environment.getProperty("dbUrlType");
			String dbUrlHost = environment.getProperty("dbUrlHost");
			String dbUrlPort = environment.getProperty("dbUrlPort");
			String dbUrlDatabase = environment.getProperty("dbUrlDatabase");
			String dbUrlArgs = environment.getProperty("dbUrlArgs");
			
			// 4.dbUrl Combination
			StringBuilder dbUrlCombination = new StringBuilder();
			dbUrlCombination.append("jdbc:" + dbUrlType + "://" + dbUrlHost);
			if(StringUtils.isNotEmpty(dbUrlPort)) {
				dbUrlCombination.append(":" + dbUrlPort);
			}
			dbUrlCombination.append("/" + dbUrlDatabase);
			if(StringUtils.isNotEmpty(dbUrlArgs)) {
				dbUrlCombination.append("?" + dbUrlArgs);
			}
			dbUrl = dbUrlCombination.toString();
		}

		fixedValueProperties
		.setProperty("org.quartz.dataSource.quartzDataSource.URL",
				dbUrl);
		// dbUsername, default ""
		fixedValueProperties.setProperty("org.quartz.dataSource.quartzDataSource.user",
				environment.getProperty("dbUsername", ""));
		// dbPassword, default ""; decrypted when an encryption key is set
		String dbPasswordEncryptionKey = environment.getProperty("dbPasswordEncryptionKey", "");
		// Defaults to "", so a missing password is either decrypted from "" or passed on as an
		// empty string.
		String dbPassword = environment.getProperty("dbPassword", "");
		
		// A key that is null, empty or only whitespace skips decryption, and the value is used
		// exactly as configured.
		if(dbPasswordEncryptionKey != null && !"".equals(dbPasswordEncryptionKey.trim())) {
			// 使用AESUtil的decode()解譯密碼
			dbPassword = AESUtil.decode(dbPassword, dbPasswordEncryptionKey);
		}
		
		fixedValueProperties.setProperty("org.quartz.dataSource.quartzDataSource.password",
				dbPassword);
		
		// set job store misfire threshold
		fixedValueProperties.setProperty("org.quartz.jobStore.misfireThreshold",
				environment.getProperty("org.quartz.jobStore.misfireThreshold", "60000"));
		
		// a distributed schedule worker uses the worker's database settings
		if(DistributedScheduleUtils.isWorker()){
			/*
			overridden settings:
			1.dbUrl
			2.dbUsername
			3.dbPassword
			*/
			fixedValueProperties.setProperty("org.quartz.dataSource.quartzDataSource.URL",
					DistributedScheduleUtils.workerProperties.getDbUrl());
			// The worker's values replace those set above and are not passed through decryption,
			// because that step has already run.
			fixedValueProperties
			.setProperty("org.quartz.dataSource.quartzDataSource.user",
					DistributedScheduleUtils.workerProperties.getDbUserName());
			fixedValueProperties.setProperty("org.quartz.dataSource.quartzDataSource.password",
					DistributedScheduleUtils.workerProperties.getDbPassword());
		}
		
		// build the DWQuartz properties
		DWQuartzProperties.buildDWQuartzProperties(fixedValueProperties);
		
		// custom quartz properties.
		MutablePropertySources propSrcs = environment.getPropertySources();
		
		// 若不是default DS名字，濾掉default DS的設定
		boolean isDefaultDataSourceName = "quartzDataSource".equals(environment.getProperty("org.quartz.jobStore.dataSource"));
		
		// setting quartz environment variables
		Set<String> keys = StreamSupport
		        .stream(propSrcs.spliterator(), false)
		        // stream<propertySource>濾除沒有實做enumerablePropertySource的
		        .filter(ps -> ps instanceof EnumerablePropertySource)
		        // stream<propertySource>會變成stream<string[]>，取出propertySource的key資料
		        .map(ps -> ((EnumerablePropertySource) ps).getPropertyNames())
		        // stream<string[]>變成stream<string>
		        .flatMap(Arrays::stream)
		        // stream<string>濾除default DS的key資料
		        .filter(name -> {
					// When org.quartz.jobStore.dataSource is "quartzDataSource" every key is kept.
					// When it is anything else, or unset, environment keys under quartzDataSource
					// are dropped, but the fixed keys are added back to the set below.
					return isDefaultDataSourceName
							|| name != null && !name.startsWith("org.quartz.dataSource.quartzDataSource.");
		        })
		        .collect(Collectors.toSet());

		
		// add the fixed value properties to the key data string set.
		keys.addAll(fixedValueProperties.keySet().stream()
	        .map(k -> k.toString()).collect(Collectors.toSet()));
		
		// The environment wins over the fixed values, including the password and URL, so a key set
		// in both takes the environment's value; a key set in neither gives null.
		Function<String, String> get = (key) -> {
			// get the specify environment property value.
			String propertyValue = environment.getProperty(key);

			// Read again on every call, and only a case-insensitive "true" enables the override.
			String leaderElectionScheduleEnabled = String.valueOf(environment.getProperty("leaderElectionScheduleEnabled", "false"));
			// For the lock handler class key this returns Quartz's NoLockSemaphore, which takes no
			// database lock, and ignores any configured value.
			if("true".equalsIgnoreCase(leaderElectionScheduleEnabled) && org.quartz.impl.StdSchedulerFactory.PROP_JOB_STORE_LOCK_HANDLER_CLASS.equals(key)) {
				// Logged each time the key is looked up, not once.
				log.info("[leaderElectionSchedule] " + org.quartz.impl.StdSchedulerFactory.PROP_JOB_STORE_LOCK_HANDLER_CLASS + "=org.quartz.impl.jdbcjobstore.NoLockSemaphore");
				return "org.quartz.impl.jdbcjobstore.NoLockSemaphore";
			}

			return propertyValue == null ? fixedValueProperties.getProperty(key) : propertyValue;
		};
		// A key absent from both sources returns the supplied default value.
		BiFunction<String, String, String> getOrDefault = (key, defaultValue) -> {
			// get the specify environment property value.
			String propertyValue = environment.getProperty(key);

			String leaderElectionScheduleEnabled = String.valueOf(environment.getProperty("leaderElectionScheduleEnabled", "false"));
			if("true".equalsIgnoreCase(leaderElectionScheduleEnabled) && org.quartz.impl.StdSchedulerFactory.PROP_JOB_STORE_LOCK_HANDLER_CLASS.equals(key)) {
				log.info("[leaderElectionSchedule] " + org.quartz.impl.StdSchedulerFactory.PROP_JOB_STORE_LOCK_HANDLER_CLASS + "=org.quartz.impl.jdbcjobstore.NoLockSemaphore");
				return "org.quartz.impl.jdbcjobstore.NoLockSemaphore";
			}
			
			// The supplied default applies only when the key is in neither the environment nor the
			// fixed values.
			return propertyValue == null ? fixedValueProperties.getProperty(key, defaultValue) : propertyValue;
		};
		// Both lookups close over fixedValueProperties and the environment, so values are resolved
		// at lookup time, not here.
		QuartzProperties properties = new QuartzProperties(get, getOrDefault, keys);

		// initial dap quartz scheduler.
		DWQuartz quartz = new DWQuartz(properties);
		
		// start now unless start-up is deferred until the app has started
		if (!Boolean.TRUE.equals(Boolean
				.parseBoolean(environment.getProperty("dap.schedule.start-up-after-app-started")))) {
			
			// schedule start logic
			boolean leaderElectionScheduleEnabled = quartz.isLeaderElectionScheduleEnabled();
			// This block is reached when dap.schedule.start-up-after-app-started is unset or not
			// "true", since parseBoolean gives false for null. With leader election on, the
			// scheduler is put in standby before electLeader is called, instead of being started
			// directly.
			if(leaderElectionScheduleEnabled) {
				log.info("[leaderElectionSchedule] leaderElectionScheduleEnabled: true");
				
				quartz.standby();
				quartz.electLeader();
			} else {
				quartz.startup();
			}

			
		}
		
		// set DWQuartz instance to static value
		DWQuartz.setInstance(quartz);
		
		// keep the quartz instance for shutdown.
		this.singleQuartzList.add(quartz);
		
		// The same instance is returned as the bean, registered through DWQuartz.setInstance and
		// kept for shutdown.
		return quartz;
	}
	
	
	// create the scheduleContext bean
	@Bean(name = "DWScheduleContext")
	@DependsOn({"dw-fuse-default-option", "dw-schedule-properties"})
	public DWScheduleContext scheduleContext(
			ConfigurableEnvironment environment
			, @Qualifier("DWScheduleDBService") DWScheduleDBService scheduleDBService
			, @Qualifier("DWScheduleTimeDBService") DWScheduleTimeDBService scheduleTimeDBService
			, @Qualifier("DWScheduleRecordDBService") DWScheduleRecordDBService scheduleRecordDBService
			, @Qualifier("DWScheduleContactDBService") DWScheduleContactDBService scheduleContactDBService
			, SingleQuartz quartz
			) {
		
		// read the json output setting
		String isScheduleJsonOutputString = environment.getProperty("isScheduleJsonOutput", "false");
		// Only a case-insensitive "true" enables JSON output; any other value, including a typo,
		// leaves it false.
		boolean isScheduleJsonOutput = false;
		if("true".equalsIgnoreCase(isScheduleJsonOutputString)) {
			isScheduleJsonOutput = true;
		}
		
		// The job service and the schedule service share the one injected scheduler, and the
		// schedule service also receives the job service, so the job service must be built first.
		DWJobService jobService = new DWJobService(quartz);
		DWScheduleService scheduleService = new DWScheduleService(quartz, jobService);
		
		// All four DB services are shared as injected; only the two services come from this
		// method.
		DWScheduleContext scheduleContext = new DWScheduleContext(
				scheduleDBService,
				scheduleTimeDBService,
				scheduleRecordDBService,
				scheduleContactDBService,
				scheduleService,
				jobService
				);
		
		// Registered statically before the JSON flag is set, so the flag is applied to the object
		// after registration.
		DWScheduleContext.setInstance(scheduleContext);
		scheduleContext.setScheduleJsonOutput(isScheduleJsonOutput);
		
		return scheduleContext;
	}

	/**
	 * With dap.schedule.start-up-after-app-started the scheduler is not started above; this runner
	 * starts it when the program is run again with the argument "run".
	 */
	@Bean
	@ConditionalOnProperty(name = "dap.schedule.start-up-after-app-started", havingValue = "true")
	public DWQuartzStartupEvent quartzStartupEvent(ApplicationArguments applicationArguments) {
		// Created only when the property is exactly "true", which is also the case where quartz()
		// did not start the scheduler.
		return new DWQuartzStartupEvent(applicationArguments);
	}

	// Shuts down only the instances collected by quartz(); if none were added, it just writes the
	// two log lines.
	@PreDestroy
	public void onDestroy() throws Exception {
		// Writes to the DWScheduleAutoConfiguration log category, not this class's log field.
		LogFactory.getLog(DWScheduleAutoConfiguration.class).info("DWQuartz shutting down.");
		// shut down all quartz instances
		for(SingleQuartz singleQuartz : this.singleQuartzList) {
			// An exception here propagates and the completion message is not logged.
			singleQuartz.shutdown();
		}
		LogFactory.getLog(DWScheduleAutoConfiguration.class).info("DWQuartz shutdown complete.");
	}
}
