/*
 * Builds the scheduler's Spring beans from Environment properties: a distributed-schedule settings
 * bean, which is passed into the main schedule settings bean, plus Redis beans for distributed
 * mode, DB service beans and the data-source properties. Beans marked with
 * DWDistributeScheduleCondition exist only in distributed mode, and those marked with
 * DWScheduleEnableCondition only when scheduling is enabled. Several beans also publish state
 * through static fields (RedisTemplateHolder.redisTemplate, DWScheduleWording.REDIS_KEYSPACE,
 * DistributedScheduleUtils.onlineWorkers and workerProperties, and the DB services' tenant
 * settings), which other scheduler code then reads. On a distributed worker, the data-source bean
 * replaces its DB credentials with ones fetched over HTTP from the master's getWorkerConfig
 * service.
 */
package com.drarenor.app.autoconfigure;

import com.alibaba.fastjson.JSON;
import com.obnenia.component.schedule.api.ScheduleConfigProvider;
import com.drarenor.app.autoconfigure.condition.DWDistributeScheduleCondition;
import com.drarenor.app.autoconfigure.condition.DWScheduleEnableCondition;
import com.drarenor.app.autoconfigure.condition.DapMultipleAppEnvCondition;
import com.drarenor.app.dao.properties.DWDaoDataSourceProperties;
import com.drarenor.app.dao.properties.merge.DWDaoMultipleAppDataSourceProperties;
import com.drarenor.app.schedule.DWDistributedScheduleProperties;
import com.drarenor.app.schedule.DWDistributedScheduleWorkersProperties;
import com.drarenor.app.schedule.DWScheduleProperties;
import com.drarenor.app.schedule.dbservice.DWScheduleContactDBService;
import com.drarenor.app.schedule.dbservice.DWScheduleDBService;
import com.drarenor.app.schedule.dbservice.DWScheduleDistributeWorkerConfigService;
import com.drarenor.app.schedule.dbservice.DWScheduleRecordDBService;
import com.drarenor.app.schedule.dbservice.DWScheduleTimeDBService;
import com.drarenor.app.schedule.quartz.RedisTemplateHolder;
import com.drarenor.app.schedule.quartz.listener.WorkerKeyExpirationListener;
import com.drarenor.app.schedule.quartz.listener.WorkerOnlineReceiver;
import com.drarenor.app.schedule.util.DWScheduleWording;
import com.drarenor.app.schedule.util.DistributedScheduleUtils;
import com.drarenor.http.client.DWHttpClient;
import com.drarenor.http.client.exception.DWHttpFailedException;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpPost;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.Environment;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.listener.PatternTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.data.redis.listener.adapter.MessageListenerAdapter;
import org.springframework.data.redis.serializer.RedisSerializer;

@Configuration
@DependsOn({"scheduleConfigProvider", "scheduleRequestContextProvider", "scheduleServiceProvider",
        "scheduleThrowDWExceptionProvider", "dw-spring-context-utils", "dw-json-config"})
@AutoConfigureBefore(DWDaoAutoConfiguration.class)
public class DWScheduleAutoConfiguration {
    /**
     * 关闭false
     */
    private static final String KEY_FALSE = "false";

    // Boolean flags go through Boolean.parseBoolean, so only "true" in any letter case switches
    // them on. Numbers go through Integer.parseInt, so a non-numeric value throws
    // NumberFormatException and stops this bean from being created.
    @Bean(value = "dw-distributed-schedule-properties")
    public DWDistributedScheduleProperties distributedScheduleProperties(Environment environment) {
        DWDistributedScheduleProperties distributedScheduleProperties = new DWDistributedScheduleProperties();
        distributedScheduleProperties.setEnabled(Boolean.parseBoolean(environment.getProperty("distributedScheduleEnable",KEY_FALSE)));
        distributedScheduleProperties.setTargetJobAppUrl(environment.getProperty("distributedScheduleTargetUrl"));
        distributedScheduleProperties.setSimpleMaster(Boolean.parseBoolean(environment.getProperty("distributedScheduleSimpleMaster",KEY_FALSE)));
        distributedScheduleProperties.setHigherMaster(Boolean.parseBoolean(environment.getProperty("distributedScheduleHigherMaster",KEY_FALSE)));
        distributedScheduleProperties.setMasterUrl(environment.getProperty("distributedScheduleMasterUrl"));
        distributedScheduleProperties.setWorker(Boolean.parseBoolean(environment.getProperty("distributedScheduleWorker",KEY_FALSE)));
        distributedScheduleProperties.setWorkerUrl(environment.getProperty("distributedScheduleWorkerUrl"));
        // With nothing configured the defaults are worker timeout 300, heartbeat 30, reconnect 60,
        // pool total 1500, the three HTTP timeouts 30 each and HTTP retries 3; for example,
        // distributedScheduleWorkerTimeout=600 gives 600, while "10m" throws.
        distributedScheduleProperties.setDistributedScheduleWorkerTimeout(Integer.parseInt(environment.getProperty("distributedScheduleWorkerTimeout","300")));
        distributedScheduleProperties.setDistributedScheduleWorkerHeartbeatInterval(Integer.parseInt(environment.getProperty("distributedScheduleWorkerHeartbeatInterval","30")));
        distributedScheduleProperties.setDistributedScheduleWorkerReconnectInterval(Integer.parseInt(environment.getProperty("distributedScheduleWorkerReconnectInterval","60")));
        distributedScheduleProperties.setHttpClientConnectionMaxTotal(Integer.parseInt(environment.getProperty("distributedScheduleHttpClientMaxTotal","1500")));
        distributedScheduleProperties.setHttpClientConnectionRequestTimeout(Integer.parseInt(environment.getProperty("distributedScheduleConnectRequestTimeout","30")));
        distributedScheduleProperties.setHttpClientConnectionTimeout(Integer.parseInt(environment.getProperty("distributedScheduleConnectTimeout","30")));
        distributedScheduleProperties.setHttpClientConnectionSocketTimeout(Integer.parseInt(environment.getProperty("distributedScheduleSocketTimeout","30")));
        distributedScheduleProperties.setHttpClientMaxRetries(Integer.parseInt(environment.getProperty("distributedScheduleMaxRetries","3")));
        // Schedule retries default to 0, with a retry sleep value of 60 when
        // scheduleRetrySleepSeconds is unset.
        distributedScheduleProperties.setScheduleRetryTimes(Integer.parseInt(environment.getProperty("scheduleRetryTimes","0")));
        distributedScheduleProperties.setScheduleRetrySleepSeconds(Integer.parseInt(environment.getProperty("scheduleRetrySleepSeconds","60")));
        return distributedScheduleProperties;
    }


    /**
     * 当排程模组关闭的时候，排程属性配置须作调整。
     * @param environment
     * @return
     */
    @Bean(value = "dw-schedule-properties")
    public DWScheduleProperties scheduleProperties(Environment environment, DWDistributedScheduleProperties distributedScheduleProperties) {
        // Taking the distributed settings bean as a parameter makes Spring build it first, so it
        // is fully populated before being attached here.
        DWScheduleProperties scheduleProperties = new DWScheduleProperties();
        scheduleProperties.setDistributedScheduleProperties(distributedScheduleProperties);
        // The static default is set to this instance before the enabled flag and the email fields
        // below are filled in.
        DWScheduleProperties.setDefaultProperties(scheduleProperties);

        // The flag comes from the static helper of the same condition class that gates the DB
        // service and data-source beans below.
        scheduleProperties.setEnabled(DWScheduleEnableCondition.isScheduleEnabled(environment));

        // When scheduling is disabled, the job-existence check, remote invocation and all email
        // settings keep their class defaults.
        if (scheduleProperties.isEnabled()) {
            // Unlike the other flags in this class, the job-existence check defaults to "true", so
            // it is on unless it is explicitly set to something else.
            final String configValue = environment.getProperty("scheduleExecuteJobCheckExists","true");
            scheduleProperties.setExecuteJobCheckExists(Boolean.parseBoolean(configValue));
            // equalsIgnoreCase("true") gives the same result as Boolean.parseBoolean: an unset
            // value falls back to "false".
            scheduleProperties
                    .setRemoteInvocation("true".equalsIgnoreCase(environment.getProperty("scheduleRemoteInvocation", KEY_FALSE)));

            scheduleProperties.setEmailSMTPHost(environment.getProperty("scheduleEmailSmtpHost"));
            final String portValue = environment.getProperty("scheduleEmailPort");
            // An unset port, an empty one, or the literal @scheduleEmailPort@ falls back to 25;
            // for example "465" gives 465 and "" gives 25. Any other non-numeric text throws
            // NumberFormatException.
            if(portValue!=null && portValue.isEmpty()==false && portValue.equals("@scheduleEmailPort@") == false){
                scheduleProperties.setEmailSMTPPort(Integer.parseInt(portValue));
            }else{
                scheduleProperties.setEmailSMTPPort(25);
            }
            final String userName = environment.getProperty("scheduleEmailUsername");
            scheduleProperties.setEmailUserName(userName);
            scheduleProperties.setEmailPassword(environment.getProperty("scheduleEmailPassword"));
            // There is no default here. If scheduleEmailTypeOfConnection is unset, the transport
            // type is left at its class default.
            final String transportTypeValue = environment.getProperty("scheduleEmailTypeOfConnection");
            if (transportTypeValue != null) {
                // Integer.valueOf throws NumberFormatException on non-numeric text, which fails
                // creation of this bean.
                scheduleProperties.setEmailTransportType(Integer.valueOf(transportTypeValue));
            }
            // The sender address is taken from the username, so it is null whenever
            // scheduleEmailUsername is unset.
            scheduleProperties.setEmailSender(userName);
        }

        return scheduleProperties;
    }

    // Spring binds the distributed.schedule.* properties onto the empty object returned here once
    // the method has run, so this object holds no values while the method itself executes.
    @ConfigurationProperties(prefix = "distributed.schedule")
    @Bean
    @Conditional(DWDistributeScheduleCondition.class)
    public DWDistributedScheduleWorkersProperties distributedScheduleWorkerProperties() {
        DWDistributedScheduleWorkersProperties distributedScheduleWorkerProperties = new DWDistributedScheduleWorkersProperties();
        return distributedScheduleWorkerProperties;
    }

    @Bean
    @Conditional(DWDistributeScheduleCondition.class)
    public DWScheduleDistributeWorkerConfigService scheduleDistributeWorkerConfigService(
            DWDistributedScheduleWorkersProperties distributedScheduleWorkerProperties) throws Exception{
        // Receives the bound workers properties as a parameter, so binding happens before the
        // service is built; both beans use the same condition, so they appear together.
        DWScheduleDistributeWorkerConfigService dwScheduleDistributeWorkerConfigService = new DWScheduleDistributeWorkerConfigService();
        dwScheduleDistributeWorkerConfigService.setWorkersProperties(distributedScheduleWorkerProperties);
        // The instance is published through a static setter as well as returned as a bean, so code
        // that is not injected can reach the same object.
        DWScheduleDistributeWorkerConfigService.setInstance(dwScheduleDistributeWorkerConfigService);
        return dwScheduleDistributeWorkerConfigService;
    }


    /**
     * The distributed scheduler's Redis access: keys as text, values as JSON (a worker's
     * announcement on channel onlineWorkers is its quoted key, the heartbeat script's TTL a number).
     */
    @Bean
    @Conditional(DWDistributeScheduleCondition.class)
    public RedisTemplate<String, Object> dwDistributedScheduleRedisTemplate(RedisConnectionFactory redisConnectionFactory) {
        RedisTemplate<String, Object> redisTemplate = new RedisTemplate<>();
        redisTemplate.setConnectionFactory(redisConnectionFactory);
        // Plain-string keys let the container bean match worker keys such as
        // "DWQuartz::worker::<id>" with keys() patterns and build keyspace channel names from
        // them.
        redisTemplate.setKeySerializer(RedisSerializer.string());
        redisTemplate.setHashKeySerializer(RedisSerializer.string());
        redisTemplate.setValueSerializer(RedisSerializer.json());
        redisTemplate.setHashValueSerializer(RedisSerializer.json());
        return redisTemplate;
    }

    @Bean(name = "dwDistributedScheduleRedisContainer")
    @Conditional(DWDistributeScheduleCondition.class)
    public RedisMessageListenerContainer container(RedisConnectionFactory redisConnectionFactory,
                                                   MessageListenerAdapter listenerAdapter,
                                                   WorkerKeyExpirationListener workerKeyExpirationListener,
                                                   @Qualifier("dwDistributedScheduleRedisTemplate") RedisTemplate redisTemplate,
                                                   Environment environment) throws Exception {
        // The static holder is set first because the master branch below reads worker keys through
        // it before the method returns.
        RedisTemplateHolder.redisTemplate = redisTemplate;
        RedisMessageListenerContainer container = new RedisMessageListenerContainer();
        container.setConnectionFactory(redisConnectionFactory);
        // Announcements published on channel onlineWorkers go to the adapter, which calls
        // WorkerOnlineReceiver.receiveMessage.
        container.addMessageListener(listenerAdapter, new PatternTopic("onlineWorkers"));

        // Prefix for Redis keyspace notification channels; for example spring.redis.database=2
        // gives "__keyspace@2__:", and the default database gives "__keyspace@0__:".
        DWScheduleWording.REDIS_KEYSPACE = String.format("__keyspace@%s__:",
                environment.getProperty("spring.redis.database", "0"));

        // Boolean.parseBoolean(null) is false, so a node with neither property set subscribes only
        // to onlineWorkers. If both properties are true, only the higher-master branch runs.
        if (Boolean.parseBoolean(environment.getProperty("distributedScheduleHigherMaster"))) {
            // 把在线的workers缓存到JVM里头
            RedisTemplateHolder.redisTemplate.keys("DWQuartz::worker::*").forEach(
                    item -> DistributedScheduleUtils.onlineWorkers.put(item, redisTemplate.opsForValue().get(item)));
            // The ids returned here are prefixed with "DWQuartz::worker::" below, so each one is
            // used as the part after that prefix.
            List<String> workIds = DistributedScheduleUtils.getAllWorkerIds();
            // Clearing the list before the rebuild means it holds only the workers found on this
            // startup, and restarting does not append duplicates.
            redisTemplate.delete("DWQuartz::subscribe::workers");
            workIds.forEach(item -> {
                // Subscribes to the keyspace channel of each worker key, so its expiry or other
                // change reaches WorkerKeyExpirationListener.
                container.addMessageListener(workerKeyExpirationListener,
                        new PatternTopic(DWScheduleWording.REDIS_KEYSPACE + "DWQuartz::worker::" + item));
                // Publishes the full worker keys in a list that worker nodes read in the branch
                // below.
                redisTemplate.opsForList().rightPush("DWQuartz::subscribe::workers", "DWQuartz::worker::" + item);
            });
        } else if (Boolean.parseBoolean(environment.getProperty("distributedScheduleWorker"))) {
            // 监听相应的key的失效事件
            List<String> workers = redisTemplate.opsForList().range("DWQuartz::subscribe::workers", 0, -1);
            workers.forEach(item -> container.addMessageListener(workerKeyExpirationListener, new PatternTopic(DWScheduleWording.REDIS_KEYSPACE + item)));
        }
        return container;
    }

    @Bean
    @Conditional(DWDistributeScheduleCondition.class)
    public MessageListenerAdapter listenerAdapter() {
        // The adapter calls receiveMessage on the receiver by reflection, so renaming that method
        // breaks message delivery.
        return new MessageListenerAdapter(new WorkerOnlineReceiver(), "receiveMessage");
    }

    @Bean
    @Conditional(DWDistributeScheduleCondition.class)
    public WorkerKeyExpirationListener workerKeyExpirationListener(){
        return new WorkerKeyExpirationListener();
    }

    @Bean(name = "DWScheduleDBService")
    @Conditional(DWScheduleEnableCondition.class)
    public DWScheduleDBService scheduleDBService(
            ScheduleConfigProvider scheduleConfigProvider) {
        // Tenant settings are stored on static setters before the instance is built, so they are
        // shared by every instance of the service class.
        String tenantTagByColumnName = scheduleConfigProvider.getTenantTagByColumnName();
        String tenantColumnName = scheduleConfigProvider.getTenantColumnName();
        DWScheduleDBService.setTenantSqlTag(tenantTagByColumnName);
        DWScheduleDBService.setTenantColumnName(tenantColumnName);
        DWScheduleDBService scheduleDBService = new DWScheduleDBService();
        return scheduleDBService;
    }

    @Bean(name = "DWScheduleRecordDBService")
    @Conditional(DWScheduleEnableCondition.class)
    public DWScheduleRecordDBService scheduleRecordDBService(
            ScheduleConfigProvider scheduleConfigProvider) {
        String tenantTagByColumnName = scheduleConfigProvider.getTenantTagByColumnName();
        // The record service receives only the tenant SQL tag; unlike its siblings, it gets no
        // tenant column name.
        DWScheduleRecordDBService.setTenantSqlTag(tenantTagByColumnName);
        DWScheduleRecordDBService scheduleRecordDBService = new DWScheduleRecordDBService();
        return scheduleRecordDBService;
    }

    @Bean(name = "DWScheduleTimeDBService")
    @Conditional(DWScheduleEnableCondition.class)
    public DWScheduleTimeDBService scheduleTimeDBService(
            ScheduleConfigProvider scheduleConfigProvider) {
        String tenantTagByColumnName = scheduleConfigProvider.getTenantTagByColumnName();
        String tenantColumnName = scheduleConfigProvider.getTenantColumnName();
        DWScheduleTimeDBService.setTenantSqlTag(tenantTagByColumnName);
        DWScheduleTimeDBService.setTenantColumnName(tenantColumnName);
        DWScheduleTimeDBService scheduleTimeDBService = new DWScheduleTimeDBService();
        return scheduleTimeDBService;
    }

    @Bean(name = "DWScheduleContactDBService")
    @Conditional(DWScheduleEnableCondition.class)
    public DWScheduleContactDBService scheduleContactDBService(
            ScheduleConfigProvider scheduleConfigProvider) {
        String tenantTagByColumnName = scheduleConfigProvider.getTenantTagByColumnName();
        String tenantColumnName = scheduleConfigProvider.getTenantColumnName();
        DWScheduleContactDBService.setTenantSqlTag(tenantTagByColumnName);
        DWScheduleContactDBService.setTenantColumnName(tenantColumnName);
        DWScheduleContactDBService scheduleContactDBService = new DWScheduleContactDBService();
        return scheduleContactDBService;
    }

    /**
     * 由环境配置产生数据源属性；分布式排程worker则由master获取db相关配置。
     * @param environment
     * @return
     */
    @Bean(value = "dw-datasource-properties")
    @Conditional(DWScheduleEnableCondition.class)
    @DependsOn("dw-http-client-properties")
    public DWDaoDataSourceProperties dataSourceProperties(Environment environment) {
        // Starts with the plain properties type and swaps in the multiple-app subclass when the
        // multiple-app environment condition holds; either way, the settings below go onto
        // whichever object is chosen.
        DWDaoDataSourceProperties dataSourceProperties = new DWDaoDataSourceProperties();

        if (DapMultipleAppEnvCondition.isMultipleAppEnv(environment)) {
            dataSourceProperties = new DWDaoMultipleAppDataSourceProperties(Boolean.TRUE);
        }

        //设置连接池参数
        dataSourceProperties.setDbConnectionInitialSize(Integer.parseInt(environment.getProperty("dbConnectionInitialSize", "3")));
        // Max idle stays null when unset, while the other pool sizes default to initial 3, max
        // total 20, max wait 60000 and min idle 3.
        dataSourceProperties.setDbConnectionMaxIdle(environment.getProperty("dbConnectionMaxIdle") == null?null:Integer.parseInt(environment.getProperty("dbConnectionMaxIdle")));
        dataSourceProperties.setDbConnectionMaxTotal(Integer.parseInt(environment.getProperty("dbConnectionMaxTotal", "20")));
        dataSourceProperties.setDbConnectionMaxWaitMillis(Integer.parseInt(environment.getProperty("dbConnectionMaxWaitMillis", "60000")));
        dataSourceProperties.setDbConnectionMinIdle(Integer.parseInt(environment.getProperty("dbConnectionMinIdle", "3")));

        dataSourceProperties.setDbPassword(environment.getProperty("dbPassword"));
        dataSourceProperties.setDbPasswordEncryptionKey(environment.getProperty("dbPasswordEncryptionKey"));

        //若有指定dbUrl，则直接使用。若无，则由dbUrlType、dbUrlHost、dbUrlPort、dbUrlDatabase、dbUrlArgs产生。
        String dbUrl = environment.getProperty("dbUrl");
        // isNotBlank treats a whitespace-only dbUrl as absent, so the URL is then assembled from
        // its parts.
        if (StringUtils.isNotBlank(dbUrl)) {
            dataSourceProperties.setDbUrl(environment.getProperty("dbUrl"));
        } else {
            String dbUrlType = environment.getProperty("dbUrlType");
            String dbUrlHost = environment.getProperty("dbUrlHost");
            String dbUrlPort = environment.getProperty("dbUrlPort");
            String dbUrlDatabase = environment.getProperty("dbUrlDatabase");
            String dbUrlArgs = environment.getProperty("dbUrlArgs");

            // 拼接dbUrl并放到application之中
            StringBuilder dbUrlCombination = new StringBuilder();
            dbUrlCombination.append("jdbc:" + dbUrlType + "://" + dbUrlHost);
            // An unset (null) or empty port or args value is skipped, while null type, host or
            // database appear as "null" in the URL.
            if (StringUtils.isNotEmpty(dbUrlPort)) {
                dbUrlCombination.append(":" + dbUrlPort);
            }
            dbUrlCombination.append("/" + dbUrlDatabase);
            if (StringUtils.isNotEmpty(dbUrlArgs)) {
                dbUrlCombination.append("?" + dbUrlArgs);
            }

            // 取得application的属性来源
            PropertySource propertySource = ((ConfigurableEnvironment) environment).getPropertySources().get("dap-application-propertysource");
            // Writes the built URL back under the name "dap-application-propertysource", so later
            // reads of dbUrl from the environment see it; when no source has that name, get
            // returns null and nothing is written. The cast above requires a
            // ConfigurableEnvironment.
            if (propertySource instanceof PropertiesPropertySource) {
                ((PropertiesPropertySource) propertySource).getSource().put("dbUrl", dbUrlCombination.toString());
            }
            // A PropertiesPropertySource is also an EnumerablePropertySource, so for that type
            // both branches run and store the same value. Any other enumerable source must hold a
            // Properties object for the cast to succeed.
            if (propertySource instanceof EnumerablePropertySource) {
                Properties props = (Properties) ((EnumerablePropertySource) propertySource).getSource();
                props.setProperty("dbUrl", dbUrlCombination.toString());
            }
            dataSourceProperties.setDbUrl(dbUrlCombination.toString());
        }

        dataSourceProperties.setDbUsername(environment.getProperty("dbUsername"));
        dataSourceProperties.setDwDaoUnderScoreToCamelCase(Boolean.parseBoolean(environment.getProperty("dwDaoUnderScoreToCamelCase", "true")));
        dataSourceProperties.setJdbcDriverClassName(environment.getProperty("jdbcDriverClassName"));

        //设置重试次数，默认设定为3。
        System.setProperty("dbRetryTimes", environment.getProperty("dap.db.connection.retryTimes", "3"));

        //设置重试时间间隔(单位为毫秒)，默认设定为2000毫秒。
        System.setProperty("dbRetryIntervalMillis", environment.getProperty("dap.db.connection.retryIntervalMillis", "2000"));

        // Only a node with both distributedScheduleEnable and distributedScheduleWorker set to
        // "true" fetches its configuration from the master. The password, URL and username set
        // above are then overwritten, while the pool and driver settings are kept.
        if(Boolean.parseBoolean(environment.getProperty("distributedScheduleEnable"))) {
            // 启用分布式排程需要重新去云端services获取账号密码
            if(Boolean.parseBoolean(environment.getProperty("distributedScheduleWorker"))) {
                // 启用分布式排程且是worker,需调用云端接口获取db相关配置
                DWHttpClient client = new DWHttpClient();
                // The master URL is concatenated as is, so it must not end with "/" if the path is
                // to stay a single-slash path.
                HttpPost httpPost =
                        new HttpPost(
                                environment.getProperty("distributedScheduleMasterUrl")
                                        + "/restful/service/DWSys/IScheduleService/getWorkerConfig");
                DWDistributedScheduleWorkersProperties.DWDistributedScheduleWorkerProperties workerConfig = null;
                try {
                    // The reply's result is read as a map with success, message and data entries;
                    // success is compared via toString, so either a Boolean true or the text
                    // "true" passes.
                    final Map dwHttpResponseEntityResult = (Map) client.executeAndGetDWHttpResponseEntity(httpPost, Map.class).getResult();
                    if (!Boolean.parseBoolean(dwHttpResponseEntityResult.get("success").toString())) {
                        throw new RuntimeException(dwHttpResponseEntityResult.get("message").toString());
                    }
                    if (dwHttpResponseEntityResult.get("data") == null) {
                        throw new RuntimeException("can not get valid distributed schedule worker configuration");
                    }
                    Gson gson = new Gson();
                    // The generic map is written back to JSON with fastjson and parsed by Gson
                    // into the typed worker-properties class, which turns untyped nested data into
                    // fields.
                    workerConfig = gson.fromJson(JSON.toJSONString(dwHttpResponseEntityResult.get("data")),
                            DWDistributedScheduleWorkersProperties.DWDistributedScheduleWorkerProperties.class);
                    dataSourceProperties.setDbPassword(workerConfig.getDbPassword());
                    dataSourceProperties.setDbUrl(workerConfig.getDbUrl());
                    dataSourceProperties.setDbUsername(workerConfig.getDbUserName());
                    // The fetched worker configuration is kept in a static field for other
                    // scheduler code to read.
                    DistributedScheduleUtils.workerProperties = workerConfig;
                } catch (DWHttpFailedException e) {
                    throw new RuntimeException(e);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // On non-worker nodes, and on workers whose fetch succeeds, this returns the object filled
        // from the environment, with the fetched credentials applied in the worker case.
        return dataSourceProperties;
    }
}
