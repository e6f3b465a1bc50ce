/*
 * Builds one DWQueueProperties bean from environment properties, giving each missing or unusable
 * value a fallback: retry count and interval, SaaS RabbitMQ connection settings, and tenant
 * processor settings. That bean is then handed to the static DWQueueConfiguration.setProperties
 * before a DWQueueConfiguration instance is created and its queueRetrySetting is called. The
 * properties method must therefore run first, which Spring ensures by injecting its bean as the
 * second method's parameter.
 */
package com.drarenor.app.autoconfigure;

import com.drarenor.app.persistconn.DWQueueConfiguration;
import com.drarenor.app.persistconn.DWQueueProperties;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.env.Environment;

/**
 * Queue 自動裝配
 */
@Configuration
@DependsOn({"serviceclientConfigProvider",
        "serviceclientErrorResultProvider",
        "serviceclientRemoveContext",
        "serviceclientServiceProvider",
        "serviceclientSpringContextProvider",
        "dw-spring-context-utils",
        "dw-json-config"
})
public class DWQueueAutoConfiguration {

    // Written to only when the retry values fail to parse.
    private static Log log = LogFactory.getLog(DWQueueAutoConfiguration.class);

    private static final String TAG = "[DWQueueAutoConfiguration] ";

    // Default for the boolean flags, which parses to false.
    private static final String KEY_FALSE = "false";

    /**
     * 設定 DWQueueProperties Bean
     *
     * @return DWQueueProperties
     */
    @Bean(value = "dw-queue-properties")
    public DWQueueProperties queueProperties(Environment environment) {

        DWQueueProperties properties = new DWQueueProperties();

        //region --- 設定queue重試次數及秒數 ---
        int retryTimes;
        int retryIntervalSec;
        // Both values are parsed in one try block, so a failure in either resets both:
        // queueRetryTimes=3 with queueRetryIntervalSec=abc yields retryTimes -1 as well.
        try {
            String retryTimesString = environment.getProperty("queueRetryTimes", "-1");
            String retryIntervalSecString = environment.getProperty("queueRetryIntervalSec", "-1");

            // A blank value or the literal "@queueRetryTimes@" placeholder is treated like an
            // absent one and becomes -1.
            if (StringUtils.isBlank(retryTimesString)
                    || Objects.equals("@queueRetryTimes@", retryTimesString)) {
                retryTimesString = "-1";
            }
            if (StringUtils.isBlank(retryIntervalSecString)
                    || Objects.equals("@queueRetryIntervalSec@", retryIntervalSecString)) {
                retryIntervalSecString = "-1";
            }
            retryTimes = Integer.parseInt(retryTimesString);
            retryIntervalSec = Integer.parseInt(retryIntervalSecString);
        } catch (Exception e) {
            retryTimes = -1;
            retryIntervalSec = -1;
            log.error(TAG + " error!", e);
        }
        properties.setRetryTimes(retryTimes);
        properties.setRetryIntervalSec(retryIntervalSec);

        //endregion

        //region --- 設定Queue SaaS ---

        String isHttps = environment.getProperty("queueSaasRabbitmqIsHttps", KEY_FALSE);
        // Boolean.parseBoolean accepts "true" in any case; every other value, blank included,
        // gives false.
        if (StringUtils.isBlank(isHttps)) {
            isHttps = KEY_FALSE;
        }
        properties.setSaasRabbitmqIsHttps(Boolean.parseBoolean(isHttps));

        properties.setSaasRabbitmqHost(environment.getProperty("queueSaasRabbitmqHost", ""));

        properties.setSaasProcessorHost(environment.getProperty("queueSaasProcessorHost", ""));

        String amqpPort = environment.getProperty("queueSaasRabbitmqAmqpPort", "5672");
        // Unlike the retry values, the ports are parsed outside any try block, so a non-numeric
        // value throws NumberFormatException and this bean fails to be created.
        if (StringUtils.isBlank(amqpPort)
                || Objects.equals("@queueSaasRabbitmqAmqpPort@", amqpPort)) {
            amqpPort = "5672";
        }
        properties.setSaasRabbitmqAmqpPort(Integer.parseInt(amqpPort));

        String httpPort = environment.getProperty("queueSaasRabbitmqHttpPort", "15672");
        if (StringUtils.isBlank(httpPort)
                || Objects.equals("@queueSaasRabbitmqHttpPort@", httpPort)) {
            httpPort = "15672";
        }
        properties.setSaasRabbitmqHttpPort(Integer.parseInt(httpPort));

        properties.setSaasRabbitmqUsername(environment.getProperty("queueSaasRabbitmqUsername", ""));

        properties.setSaasRabbitmqPassword(environment.getProperty("queueSaasRabbitmqPassword", ""));

        // Boolean.valueOf ignores case, so "TRUE" turns TLS on, while the standby flags below need
        // exactly "true".
        properties.setQueueSaasTlsOn(Boolean.valueOf(environment.getProperty("queueSaasTlsOn", KEY_FALSE)));

        String queueSaasStandbyOnString = environment.getProperty("queueSaasStandbyOn");
        // An exact lowercase match is needed; an absent property (null) or "TRUE" sets standby
        // off.
        if ("true".equals(queueSaasStandbyOnString)){
            properties.setSaasStandbyOn(true);
        }else{
            properties.setSaasStandbyOn(false);
        }

        //endregion

        //region --- 設定Queue Tenant Processor ---

        properties.setTenantProcessorHost(environment.getProperty("queueTenantProcessorHost", ""));

        properties.setTenantTlsOn(Boolean.valueOf(environment.getProperty("queueTenantTlsOn", KEY_FALSE)));

        String queueTenantStandbyOnString = environment.getProperty("queueTenantStandbyOn");
        // Same exact "true" rule as the SaaS standby flag, so an absent property sets tenant
        // standby off.
        if ("true".equals(queueTenantStandbyOnString)){
            properties.setTenantStandbyOn(true);
        }else {
            properties.setTenantStandbyOn(false);
        }

        //endregion

        return properties;
    }

    /**
     * 設定 DWQueueConfiguration Bean
     *
     * @param dwQueueProperties DWQueueProperties
     * @return DWQueueConfiguration
     */
    @Bean
    public DWQueueConfiguration queueConfiguration(DWQueueProperties dwQueueProperties) {

        // The properties are stored through a static setter before the instance exists, so they
        // belong to the class rather than to this one object.
        DWQueueConfiguration.setProperties(dwQueueProperties);

        DWQueueConfiguration queueConfiguration = new DWQueueConfiguration();
        // Called once here, after the static properties have been set.
        queueConfiguration.queueRetrySetting();

        return queueConfiguration;
    }
}
