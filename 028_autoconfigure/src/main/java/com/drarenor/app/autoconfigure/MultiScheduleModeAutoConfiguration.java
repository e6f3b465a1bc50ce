package com.drarenor.app.autoconfigure;

import com.drarenor.app.autoconfigure.condition.MultiScheduleModeCondition;
import com.drarenor.app.dao.security.AESUtil;
import com.drarenor.app.schedule.DWQuartzProperties;
import com.drarenor.app.schedule.QuartzProperties;
import com.drarenor.app.schedule.context.DWScheduleContext;
import com.drarenor.app.schedule.dbservice.DWScheduleContactDBService;
import com.drarenor.app.schedule.dbservice.DWScheduleDBService;
import com.drarenor.app.schedule.dbservice.DWScheduleRecordDBService;
import com.drarenor.app.schedule.dbservice.DWScheduleTimeDBService;
import com.drarenor.app.schedule.quartz.SingleQuartz;
import com.drarenor.app.schedule.quartz.multi.DWMultiQuartz;
import com.drarenor.app.schedule.quartz.multi.MultiQuartz;
import com.drarenor.app.schedule.service.DWJobService;
import com.drarenor.app.schedule.service.DWScheduleService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import jakarta.annotation.PreDestroy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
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
@Conditional(MultiScheduleModeCondition.class)
public class MultiScheduleModeAutoConfiguration {
	private final static String KEY_FALSE = "false";
	private List<SingleQuartz> singleQuartzList = new ArrayList<>();
	private static Log log = LogFactory.getLog(MultiScheduleModeAutoConfiguration.class);

	/**
	 * create the MultiQuartz bean.
	 * 
	 * @param environment
	 * @param dapApplicationPropertySource
	 * @return MultiQuartz
	 * @throws Exception
	 */
	@Bean(name = "DWMultiQuartz")
	@DependsOn({"dw-rdbMetadataLoader","dw-schedule-properties"})
	@Conditional(MultiScheduleModeCondition.class)
	public MultiQuartz multiQuartz(
			ConfigurableEnvironment environment
			, @Qualifier("dap-application-propertysource") PropertySource dapApplicationPropertySource
			)throws Exception{

		// create DWMultiQuartz
		DWMultiQuartz multiQuartz = new DWMultiQuartz();
		
		// An empty or missing value still yields one entry, the empty string, because split on ""
		// returns a single empty element; names are not trimmed individually, so "a, b" gives "
		// b".
		String multiDataSources  = environment.getProperty("org.quartz.jobStore.multiDataSources", "");
		List<String> multiDataSourceList
		= Arrays.asList(multiDataSources.trim().split(","));
		
		// Each entry builds its own property set, so one Quartz instance is registered per data
		// source name in the list.
		for (String dataSource : multiDataSourceList) {
			// fixed value properties
			Properties fixedValueProperties = new Properties();
			// set job store misfire threshold
			fixedValueProperties.setProperty("org.quartz.jobStore.misfireThreshold",
					environment.getProperty("org.quartz.jobStore.misfireThreshold", "60000"));

			// replace the encrypted password with the plain text password
			String passwordNamespace = "org.quartz.dataSource." + dataSource + ".password";
			// The decryption key is shared by every data source, so all passwords in the list must
			// be encrypted with the same key or all left in plain text.
			String dbPasswordEncryptionKey = environment.getProperty("dbPasswordEncryptionKey", "");
			String dbPassword = environment.getProperty(passwordNamespace, "");
			// A blank key means the configured password is used as is.
			if(dbPasswordEncryptionKey != null && !"".equals(dbPasswordEncryptionKey.trim())) {
				dbPassword = AESUtil.decode(dbPassword, dbPasswordEncryptionKey);
			}
			// The resolved password is stored under this data source's own key; the lookups below
			// read it from here, not the environment's (encrypted) value.
			fixedValueProperties.setProperty(passwordNamespace, dbPassword);
			// the platform's data source defaults go to this data source
			fixedValueProperties.setProperty("org.quartz.jobStore.dataSource", dataSource);
			
			// build the DWQuartz properties
			DWQuartzProperties.buildDWQuartzProperties(fixedValueProperties);

			// custom quartz properties.
			MutablePropertySources propSrcs = environment.getPropertySources();
			
			// 若不是default data source name，濾掉default data source的設定
			boolean isDefaultDataSourceName = dataSource.equals(environment.getProperty("org.quartz.jobStore.dataSource"));

			// setting quartz environment variables
			Set<String> keys = StreamSupport
					.stream(propSrcs.spliterator(), false)
					// stream<propertySource>過濾掉沒有實作enumerablePropertySource的
					.filter(ps -> ps instanceof EnumerablePropertySource)
					// stream<propertySource>會變成stream<string[]>，取出PropertySource中的key data
					.map(ps -> ((EnumerablePropertySource) ps).getPropertyNames())
					// stream<string[]>變成stream<string>
					.flatMap(Arrays::stream)
					// stream<string>過濾掉其他data source的key data
					.filter(name -> {
						// keep the keys of this data source.
						String dataSourcePrefix = "org.quartz.dataSource." + dataSource;

						// Keys for this data source are always kept, even when its name is a
						// prefix of another data source's name.
						if (name.startsWith(dataSourcePrefix)){
							return true;
						}

						// A key is dropped when it belongs to any other listed data source;
						// matching is by plain prefix, so a name like "ds" also matches keys of
						// "ds2".
						for (String excludeDataSource: multiDataSourceList){
							if(dataSource.equals(excludeDataSource)){
								continue;
							}

							String excludeDataSourcePrefix = "org.quartz.dataSource." + excludeDataSource;

							if (name.startsWith(excludeDataSourcePrefix)){
								return false;
							}
						}

						// The default "quartzDataSource" keys only survive when this data source
						// is the configured default, so non-default instances never inherit the
						// default connection settings.
						return isDefaultDataSourceName
								|| name!=null && !name.startsWith("org.quartz.dataSource.quartzDataSource.");
					})
					.collect(Collectors.toSet());

			// add the fixed value properties to the key data string set.
			keys.addAll(fixedValueProperties.keySet().stream()
					.map(k -> k.toString()).collect(Collectors.toSet()));
			
			//remove 環境變數
			keys.remove("org.quartz.jobStore.multiDataSources");
			
			// The environment wins over fixed values, except for the password and the keys rewritten
			// below; a key absent from both resolves to null.
			Function<String, String> get = (key) -> {
				// get the specify environment property value.
				String propertyValue = environment.getProperty(key);

				// updates important configuration specify for multi-data source.
				// 1. org.quartz.jobStore.dataSource
				// 2. org.quartz.scheduler.instanceName
				if ("org.quartz.jobStore.dataSource".equals(key)){
					// Each instance is always pointed at its own data source, whatever the
					// environment sets as the default.
					return dataSource;
				}

				if ("org.quartz.scheduler.instanceName".equals(key)) {
					// Instance names get the data source as a suffix so the instances stay
					// distinct, e.g. "sched" with data source "ds1" becomes "sched_ds1"; with no
					// value anywhere the result is "null_ds1".
					return propertyValue == null ?
							fixedValueProperties.getProperty(key)+"_"+dataSource: propertyValue+"_"+dataSource;
				}
				// The flag is read on every lookup, so a changed environment value affects later
				// lookups.
				String leaderElectionScheduleEnabled = String.valueOf(environment.getProperty("leaderElectionScheduleEnabled", "false"));
				// With leader election on, the lock handler is forced to NoLockSemaphore no matter
				// what is configured.
				if("true".equalsIgnoreCase(leaderElectionScheduleEnabled) && org.quartz.impl.StdSchedulerFactory.PROP_JOB_STORE_LOCK_HANDLER_CLASS.equals(key)) {
					log.info("[leaderElectionSchedule] " + org.quartz.impl.StdSchedulerFactory.PROP_JOB_STORE_LOCK_HANDLER_CLASS + "=org.quartz.impl.jdbcjobstore.NoLockSemaphore");
					return "org.quartz.impl.jdbcjobstore.NoLockSemaphore";
				}
				
				return propertyValue == null || passwordNamespace.equals(key) ? fixedValueProperties.getProperty(key) : propertyValue;
			};
			
			// Like get above, but a key absent from both sources returns the supplied default value.
			BiFunction<String, String, String> getOrDefault = (key, defaultValue) -> {
				// get the specify environment property value.
				String propertyValue = environment.getProperty(key);

				// updates important configuration specify for multi-data source.
				// 1. org.quartz.jobStore.dataSource
				// 2. org.quartz.scheduler.instanceName
				if ("org.quartz.jobStore.dataSource".equals(key)){
					return dataSource;
				}

				if ("org.quartz.scheduler.instanceName".equals(key)) {
					return propertyValue == null ?
							fixedValueProperties.getProperty(key)+"_"+dataSource: propertyValue+"_"+dataSource;
				}
				String leaderElectionScheduleEnabled = String.valueOf(environment.getProperty("leaderElectionScheduleEnabled", "false"));
				if("true".equalsIgnoreCase(leaderElectionScheduleEnabled) && org.quartz.impl.StdSchedulerFactory.PROP_JOB_STORE_LOCK_HANDLER_CLASS.equals(key)) {
					log.info("[leaderElectionSchedule] " + org.quartz.impl.StdSchedulerFactory.PROP_JOB_STORE_LOCK_HANDLER_CLASS + "=org.quartz.impl.jdbcjobstore.NoLockSemaphore");
					return "org.quartz.impl.jdbcjobstore.NoLockSemaphore";
				}
				
				return propertyValue == null || passwordNamespace.equals(key) ? fixedValueProperties.getProperty(key, defaultValue) : propertyValue;
			};
			
			//建立QuartzProperties，加入DWMultiQuartz
			QuartzProperties properties = new QuartzProperties(get, getOrDefault, keys);
			//Quartz Properties add 進 DWMultiQuartz的元素中(DataSource名稱、properties)
			multiQuartz.add(dataSource, properties);
		}

		// Start-up is deferred only when the property parses to true; a missing or unparseable
		// value starts every instance now.
		if (!Boolean.TRUE.equals(Boolean
				.parseBoolean(environment.getProperty("dap.schedule.start-up-after-app-started")))) {
			// default, start up all data source of DWQuartz
			multiQuartz.startupElements();
		}
		// keep all quartz instances for shutdown
		Map<String, SingleQuartz> elements = multiQuartz.getAll();
		// Instances are kept even when start-up is deferred, so shutdown covers every one created.
		this.singleQuartzList.addAll(elements.values());

		return multiQuartz;
	}

	/**
	 * create the multiScheduleContext bean
	 * @param environment
	 * @param scheduleDBService
	 * @param scheduleTimeDBService
	 * @param scheduleRecordDBService
	 * @param scheduleContactDBService
	 * @param multiQuartz
	 * @return DWScheduleContext
	 */
	@Bean(name = "DWScheduleContext")
	@DependsOn({"dw-fuse-default-option", "dw-schedule-properties"})
	@Conditional(MultiScheduleModeCondition.class)
	public DWScheduleContext multiScheduleContext(
			ConfigurableEnvironment environment
			, @Qualifier("DWScheduleDBService") DWScheduleDBService scheduleDBService
			, @Qualifier("DWScheduleTimeDBService") DWScheduleTimeDBService scheduleTimeDBService
			, @Qualifier("DWScheduleRecordDBService") DWScheduleRecordDBService scheduleRecordDBService
			, @Qualifier("DWScheduleContactDBService") DWScheduleContactDBService scheduleContactDBService
			, MultiQuartz multiQuartz
			) {
		// read the json output setting
		String isScheduleJsonOutputString = environment.getProperty("isScheduleJsonOutput", "false");
		// Only a case-insensitive "true" turns JSON output on; any other value leaves it off.
		boolean isScheduleJsonOutput = false;
		if("true".equalsIgnoreCase(isScheduleJsonOutputString)) {
			isScheduleJsonOutput = true;
		}
		// A separate effectively final copy is needed because the lambda below cannot capture the
		// reassigned variable.
		boolean finalIsScheduleJsonOutput = isScheduleJsonOutput;

		// 產生DWScheduleContext
		DWScheduleContext scheduleContext = new DWScheduleContext();

		// create a DWScheduleContext for every data source's quartz and register it by data source name
		Map<String, SingleQuartz> elements = multiQuartz.getAll();

		
		// Every data source gets its own job and schedule services bound to its Quartz instance,
		// while the four DB services are shared by all.
		elements.forEach((key, value) -> {
			DWJobService jobService = new DWJobService(value);
			DWScheduleService scheduleService = new DWScheduleService(value, jobService);
			DWScheduleContext dataSourceScheduleContext = new DWScheduleContext(
					scheduleDBService,
					scheduleTimeDBService,
					scheduleRecordDBService,
					scheduleContactDBService,
					scheduleService,
					jobService
					);

			dataSourceScheduleContext.setScheduleJsonOutput(finalIsScheduleJsonOutput);
			// Contexts are reachable only through the static registry by data source name.
			DWScheduleContext.setInstance(
					key,
					dataSourceScheduleContext
			);
		});

		// The returned context is an empty one not wired to any data source; callers must look up
		// the per-data-source instance.
		return scheduleContext;
	}

	// Runs when the configuration bean is destroyed; a failing shutdown stops the loop and leaves
	// later instances running.
	@PreDestroy
	public void onDestroy() throws Exception {
		LogFactory.getLog(DWScheduleAutoConfiguration.class).info("DWQuartz shutting down.");
		// shut down all quartz instances
		for(SingleQuartz singleQuartz : this.singleQuartzList) {
			singleQuartz.shutdown();
		}
		LogFactory.getLog(DWScheduleAutoConfiguration.class).info("DWQuartz shutdown complete.");
	}
}
