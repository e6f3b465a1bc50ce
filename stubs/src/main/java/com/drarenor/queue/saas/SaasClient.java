// Stand-in for the maker's queue client library (com.drarenor.queue): the connection settings of the SaaS RabbitMQ (AMQP and
// management HTTP ports), handed to the amqp-client ConnectionFactory; TLS uses the JDK's defaults.
package com.drarenor.queue.saas;

import com.drarenor.processor.enums.KeyStoreEnum;
import com.rabbitmq.client.ConnectionFactory;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public class SaasClient {

    public enum Protocol { HTTP, HTTPS }

    private final ConnectionFactory connectionFactory = new ConnectionFactory();
    private final Protocol protocol;
    private final int httpPort;
    private final int retryTimes;
    private final long retryIntervalSec;

    private SaasClient(Protocol protocol, String host, int amqpPort, int httpPort, String username, String password,
                       int retryTimes, long retryIntervalSec) {
        this.protocol = protocol;
        this.httpPort = httpPort;
        this.retryTimes = retryTimes;
        this.retryIntervalSec = retryIntervalSec;
        connectionFactory.setHost(host);
        connectionFactory.setPort(amqpPort);
        connectionFactory.setUsername(username);
        connectionFactory.setPassword(password);
        connectionFactory.setAutomaticRecoveryEnabled(true);
        connectionFactory.setNetworkRecoveryInterval(retryIntervalSec * 1000);
    }

    public static SaasClient init(Protocol protocol, String host, int amqpPort, int httpPort, String username, String password) {
        return init(protocol, host, amqpPort, httpPort, username, password, 3, 5);
    }

    public static SaasClient init(Protocol protocol, String host, int amqpPort, int httpPort, String username,
                                  String password, int retryTimes, long retryIntervalSec) {
        return new SaasClient(protocol, host, amqpPort, httpPort, username, password, retryTimes, retryIntervalSec);
    }

    /** Connects over TLS from now on. */
    public void openSSL(KeyStoreEnum keyStore) throws NoSuchAlgorithmException, KeyManagementException {
        connectionFactory.useSslProtocol(SSLContext.getDefault());
    }
}
