/*
 * Spring configuration that is active only under the Saas or Tenant profile and builds the queue
 * stack from the classpath resource dw-queue.properties. Each bean method reads that file again on
 * its own. The beans set the storage SDK's static settings, build a RabbitMQ ConnectionFactory
 * with automatic connection and topology recovery, and create a management-API client holder, a
 * declarer, a channel, a consumer and a topic manager. One producer is chosen by the role profile,
 * and DependsOn makes the declarer and topic manager start before the producers and the heartbeat.
 */
package com.drarenor.app.queue;

import com.drarenor.app.queue.rabbitmq.DWRabbitmqChannel;
import com.drarenor.app.queue.rabbitmq.DWRabbitmqClientHolder;
import com.drarenor.app.queue.rabbitmq.DWRabbitmqConsumer;
import com.drarenor.app.queue.rabbitmq.DWRabbitmqQueueDeclarer;
import com.drarenor.app.queue.rabbitmq.DWRabbitmqSaasProducer;
import com.drarenor.app.queue.rabbitmq.DWRabbitmqTenantProducer;
import com.drarenor.app.queue.rabbitmq.Heartbeat;
import com.drarenor.dmc.sdk.config.ServerSetting;
import com.rabbitmq.client.ConnectionFactory;

import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Profile;

@Configuration
@Profile({"Saas", "Tenant"})
public class DWQueueConfiguration {
    private static final Pattern IP = Pattern.compile("^((([0-9]{1,3}\\.){3})[0-9]{1,3})$");

    private static boolean isIpPattern(String host) {
        if (IP.matcher(host).matches()) {
            return true;
        } else {
            return false;
        }
    }

    // Registered as a Void bean only so the static ServerSetting is configured when the context
    // starts. The method always returns null.
    @Bean
    public Void serverSetting() throws Exception {
        ClassLoader classLoader = DWQueueConfiguration.class.getClassLoader();
        Properties properties = new Properties();
        // getResourceAsStream returns null when the resource is missing, and Properties.load(null)
        // then throws NullPointerException, which fails creation of this bean.
        try (InputStream inputStream = classLoader.getResourceAsStream("dw-queue.properties")) {
            properties.load(inputStream);
        }
        String serviceUrl = properties.getProperty("queue.dmc.serviceUrl");
        // If the service URL is missing or blank, all storage setup is skipped and ServerSetting
        // is left as it was.
        if (StringUtils.isBlank(serviceUrl)) return null;

        String adminName = properties.getProperty("queue.dmc.adminName");
        String adminPwd = properties.getProperty("queue.dmc.adminPwd");
        String name = properties.getProperty("queue.dmc.name");
        String pwd = properties.getProperty("queue.dmc.pwd");
        String bucketName = properties.getProperty("queue.dmc.bucketName");
        ServerSetting.setServiceUrl(serviceUrl);
        ServerSetting.setIdentityAdminName(adminName);
        ServerSetting.setIdentityAdminPwd(adminPwd);
        ServerSetting.setIdentityName(name);
        ServerSetting.setIdentityPwd(pwd);
        ServerSetting.setBucketName(bucketName);

        // initialize runs only after every setter has been called, so it sees the complete
        // identity and bucket settings.
        ServerSetting.initialize();
        return null;
    }

    // The active profile decides which of the two provider beans exists. If both profiles are
    // active, both are built, and the static role ends up as whichever constructor ran last.
    @Bean
    @Profile(DWQueueApplicationContextProvider.SAAS_ROLE_NAME)
    public DWQueueApplicationContextProvider publicCloudApplicationContextProvider() {
        return new DWQueueApplicationContextProvider(DWQueueApplicationContextProvider.SAAS_ROLE_NAME);
    }

    @Bean
    @Profile(DWQueueApplicationContextProvider.TENANT_ROLE_NAME)
    public DWQueueApplicationContextProvider privateCloudApplicationContextProvider() {
        return new DWQueueApplicationContextProvider(DWQueueApplicationContextProvider.TENANT_ROLE_NAME);
    }

    @Bean
    public ConnectionFactory connectionFactory() throws Exception {
        ClassLoader classLoader = DWQueueConfiguration.class.getClassLoader();
        Properties properties = new Properties();
        try (InputStream inputStream = classLoader.getResourceAsStream("dw-queue.properties")) {
            properties.load(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        // A missing host, user name or password becomes an empty string, not null.
        String host = properties.getProperty("queue.rabbitmq.host", "");
        String username = properties.getProperty("queue.rabbitmq.username", "");
        String password = properties.getProperty("queue.rabbitmq.password", "");
        // The timeouts are read as seconds. A value that is not a number makes Integer.valueOf
        // throw NumberFormatException, which aborts the bean.
        int handshakeTimeout = Integer.valueOf(properties.getProperty("queue.rabbitmq.handshakeTimeout", "10"));
        int tcpConnectionTimeout = Integer.valueOf(properties.getProperty("queue.rabbitmq.tcpConnectionTimeout", "60"));
        int heartbeat = Integer.valueOf(properties.getProperty("queue.rabbitmq.heartbeat", "60"));
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(host);
        factory.setUsername(username);
        factory.setPassword(password);
        factory.setAutomaticRecoveryEnabled(true);
        factory.setTopologyRecoveryEnabled(true);
        // After a dropped connection, recovery is retried every 10000 ms.
        factory.setNetworkRecoveryInterval(10000);
        // Seconds are converted to milliseconds here: the default 10 gives a 10000 ms handshake
        // timeout, and the default 60 below gives a 60000 ms connect timeout.
        factory.setHandshakeTimeout(handshakeTimeout * 1000);
        factory.setConnectionTimeout(tcpConnectionTimeout * 1000);
        // The requested heartbeat takes seconds, so this value is passed unscaled.
        factory.setRequestedHeartbeat(heartbeat);

        return factory;
    }

    // The name "QueueDeclarer" is referenced by the DependsOn annotations on the producers and the
    // heartbeat.
    @Bean(name = "QueueDeclarer")
    public DWRabbitmqQueueDeclarer queueDeclarer() {
        return new DWRabbitmqQueueDeclarer();
    }

    @Bean
    public DWRabbitmqChannel rabbitmqChannel() {
        return new DWRabbitmqChannel();
    }

    @Bean
    public DWQueueConsumer queueConsumer() {
        return new DWRabbitmqConsumer();
    }

    // The name "TopicManager" is referenced by the DependsOn annotations on both producers.
    @Bean(name = "TopicManager")
    public DWQueueTopicManager topicManager() {
        return new DWQueueTopicManager();
    }

    @Bean
    public DWRabbitmqClientHolder clientHolder() throws Exception {
        ClassLoader classLoader = DWQueueConfiguration.class.getClassLoader();
        Properties properties = new Properties();
        try (InputStream inputStream = classLoader.getResourceAsStream("dw-queue.properties")) {
            properties.load(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        String host = properties.getProperty("queue.rabbitmq.host", "");
        if (isIpPattern(host)) host = host + ":15672";
        String url = "http://" + host + "/api/consumers";
        String username = properties.getProperty("queue.rabbitmq.username", "");
        String password = properties.getProperty("queue.rabbitmq.password", "");

        return new DWRabbitmqClientHolder(url, username, password);
    }

    // Built only when the extra Heartbeat profile is active, and only after QueueDeclarer.
    @Bean
    @Profile("Heartbeat")
    @DependsOn("QueueDeclarer")
    public Heartbeat heartbeat() throws Exception {
        ClassLoader classLoader = DWQueueConfiguration.class.getClassLoader();
        Properties properties = new Properties();
        try (InputStream inputStream = classLoader.getResourceAsStream("dw-queue.properties")) {
            properties.load(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        // The rate has no default. If it is missing, Long.valueOf(null) throws
        // NumberFormatException.
        String rate = properties.getProperty("queue.heartbeat.rate");
        return new Heartbeat(Long.valueOf(rate));
    }

    // Nested configuration applied only under the Saas profile. It registers the Saas producer
    // after the declarer and topic manager.
    @Configuration
    @Profile(DWQueueApplicationContextProvider.SAAS_ROLE_NAME)
    public static class SaasConfiguration {
        @Bean
        @DependsOn({"QueueDeclarer", "TopicManager"})
        public DWQueueSaasProducer saasProducer() {
            return new DWRabbitmqSaasProducer();
        }
    }

    // Nested configuration applied only under the Tenant profile. It registers the Tenant producer
    // after the declarer and topic manager.
    @Configuration
    @Profile(DWQueueApplicationContextProvider.TENANT_ROLE_NAME)
    public static class TenantConfiguration {
        @Bean
        @DependsOn({"QueueDeclarer", "TopicManager"})
        public DWQueueTenantProducer tenantProducer() {
            return new DWRabbitmqTenantProducer();
        }
    }
}
