/*
 * Spring wiring for the RabbitMQ queue layer, active only under the Saas or Tenant profile. Host
 * and credentials come from application properties and feed both the AMQP ConnectionFactory and
 * the client holder's HTTP URL for the broker's consumers API. Profile-selected producers and the
 * optional heartbeat are created only after the QueueDeclarer bean, and producers also after
 * TopicManager.
 */
package com.drarenor.app.queue;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.queue.rabbitmq.DWRabbitmqChannel;
import com.drarenor.app.queue.rabbitmq.DWRabbitmqClientHolder;
import com.drarenor.app.queue.rabbitmq.DWRabbitmqConsumer;
import com.drarenor.app.queue.rabbitmq.DWRabbitmqQueueDeclarer;
import com.drarenor.app.queue.rabbitmq.DWRabbitmqSaasProducer;
import com.drarenor.app.queue.rabbitmq.DWRabbitmqTenantProducer;
import com.drarenor.app.queue.rabbitmq.Heartbeat;
import com.rabbitmq.client.ConnectionFactory;

import java.util.regex.Pattern;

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
    }
    return false;
  }

  @Bean
  @Profile("Saas")
  public DWQueueApplicationContextProvider publicCloudApplicationContextProvider() {
    return new DWQueueApplicationContextProvider("Saas");
  }

  @Bean
  @Profile("Tenant")
  public DWQueueApplicationContextProvider privateCloudApplicationContextProvider() {
    return new DWQueueApplicationContextProvider("Tenant");
  }

  @Bean
  public ConnectionFactory connectionFactory() throws Exception {
    // mandatory
    String host = DWApplicationConfigUtils.getProperty("queueRabbitmqHost", "");
    String username = DWApplicationConfigUtils.getProperty("queueRabbitmqUsername", "");
    String password = DWApplicationConfigUtils.getProperty("queueRabbitmqPassword", "");

    // optional
    int handshakeTimeout =
        Integer.valueOf(DWApplicationConfigUtils.getProperty("queueRabbitmqHandshakeTimeout", "10"));
    // These optional values are whole seconds; a non-numeric value makes Integer.valueOf throw
    // NumberFormatException, so the factory bean is not created.
    int tcpConnectionTimeout =
        Integer.valueOf(DWApplicationConfigUtils.getProperty("queueRabbitmqTcpConnectionTimeout", "60"));
    int heartbeat = Integer.valueOf(DWApplicationConfigUtils.getProperty("queueRabbitmqHeartbeat", "60"));

    // connection factory
    ConnectionFactory factory = new ConnectionFactory();
    factory.setHost(host);
    factory.setUsername(username);
    factory.setPassword(password);
    // Automatic and topology recovery reconnect and redeclare queues, exchanges and consumers
    // after a network failure, retrying every 10000 ms.
    factory.setAutomaticRecoveryEnabled(true);
    factory.setTopologyRecoveryEnabled(true);
    factory.setNetworkRecoveryInterval(10000);
    // The client takes both timeouts in milliseconds, so the defaults become 10000 ms and 60000
    // ms; the heartbeat below stays in seconds.
    factory.setHandshakeTimeout(handshakeTimeout * 1000);
    factory.setConnectionTimeout(tcpConnectionTimeout * 1000);
    factory.setRequestedHeartbeat(heartbeat);

    return factory;
  }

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

  @Bean(name = "TopicManager")
  public DWQueueTopicManager topicManager() {
    return new DWQueueTopicManager();
  }

  @Bean
  public DWRabbitmqClientHolder clientHolder() throws Exception {
    String host = DWApplicationConfigUtils.getProperty("queueRabbitmqHost", "");
    if (isIpPattern(host)) {
      host = host + ":15672";
    }

    String url = "http://" + host + "/api/consumers";
    String username = DWApplicationConfigUtils.getProperty("queueRabbitmqUsername", "");
    String password = DWApplicationConfigUtils.getProperty("queueRabbitmqPassword", "");

    return new DWRabbitmqClientHolder(url, username, password);
  }

  @Bean
  @Profile("Heartbeat")
  @DependsOn("QueueDeclarer")
  public Heartbeat heartbeat() throws Exception {
    // No default is passed, so queueHeartbeatRate must parse with Long.valueOf or creating this
    // bean throws.
    String rate = DWApplicationConfigUtils.getProperty("queueHeartbeatRate");
    return new Heartbeat(Long.valueOf(rate));
  }

  @Configuration
  @Profile("Saas")
  public static class SaasConfiguration {
    /**
     * DependsOn makes Spring initialise QueueDeclarer and TopicManager before this producer; the
     * Tenant configuration below does the same.
     */
    @Bean
    @DependsOn({"QueueDeclarer", "TopicManager"})
    public DWQueueSaasProducer saasProducer() {
      return new DWRabbitmqSaasProducer();
    }
  }

  @Configuration
  @Profile("Tenant")
  public static class TenantConfiguration {
    @Bean
    @DependsOn({"QueueDeclarer", "TopicManager"})
    public DWQueueTenantProducer tenantProducer() {
      return new DWRabbitmqTenantProducer();
    }
  }
}
