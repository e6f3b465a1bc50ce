/*
 * Lazily builds one shared saas queue client and one shared tenant client from
 * DWQueueConfiguration.getProperties(), and caches each in a volatile static field once it is
 * created. Both getters use double-checked locking, so concurrent first calls create at most one
 * client each. The static retry settings are read only when a client is created, so setRetryTimes
 * and setRetryIntervalSec must run before the first get to take effect.
 */
package com.drarenor.app.persistconn;

import com.drarenor.processor.enums.KeyStoreEnum;
import com.drarenor.queue.saas.SaasClient;
import com.drarenor.queue.tenant.TenantClient;

import org.apache.commons.lang3.StringUtils;

/**
 * queue client provider
 */
public class DWQueueClientProvider {
	/**
	 * saas client
	 */
	private volatile static SaasClient saasClient = null;
	/**
	 * tenant-processor client
	 */
	private volatile static TenantClient tenantClient = null;
	/**
	 * retry times
	 */
	private static int retryTimes = -1;
	/**
	 * retry interval seconds
	 */
	private static long retryIntervalSec = -1;
	
	/**
	 * <p>get saas client</p>
	 * @return
	 * @throws Exception
	 */
	public static SaasClient getSaasClient() throws Exception {
		if(DWQueueClientProvider.saasClient == null) {
			// The lock is the SaasClient class object. The second null check stops a thread that
			// waited on the lock from building a second client.
			synchronized (SaasClient.class) {
				if(DWQueueClientProvider.saasClient == null) {
					DWQueueProperties properties = DWQueueConfiguration.getProperties();
					
					String host = properties.getSaasRabbitmqHost();
					int amqpPort = properties.getSaasRabbitmqAmqpPort();
					int httpPort = properties.getSaasRabbitmqHttpPort();
					String username = properties.getSaasRabbitmqUsername();
					String password = properties.getSaasRabbitmqPassword();
					
					// Throws when host, username or password is blank; the field then stays null,
					// so the next call repeats the whole setup.
					properties.validate();
					SaasClient.Protocol protocol = properties.isSaasRabbitmqIsHttps() ? SaasClient.Protocol.HTTPS : SaasClient.Protocol.HTTP;
					//see if we can find the config for SaasClient retryTimes && retryIntervalSec, if yes, then init with parameters
					SaasClient client;
					// Both retry values must be positive to use the retry overload; the default
					// -1, or zero, in either one falls back to the plain init.
					if(DWQueueClientProvider.retryTimes > 0 && DWQueueClientProvider.retryIntervalSec > 0) {
						client = SaasClient.init(protocol, host, amqpPort, httpPort, 
								username, password, DWQueueClientProvider.retryTimes, DWQueueClientProvider.retryIntervalSec);
					} else {
						client = SaasClient.init(protocol, host, amqpPort, httpPort, username, password);
					}
					// whether need to enable TLS
					if (properties.isQueueSaasTlsOn()) {
                        // The keystore is picked by host suffix, ignoring case: .cn selects one
                        // and .com the other, and a host with neither suffix gets no openSSL call
                        // even with TLS on.
                        if (host.toLowerCase().endsWith(".cn")) {
                            client.openSSL(KeyStoreEnum.ALIYUN);
                        }
                        if (host.toLowerCase().endsWith(".com")) {
                            client.openSSL(KeyStoreEnum.AZURE);
                        }
                    }
					DWQueueClientProvider.saasClient = client;
				}
			}
		}
		return DWQueueClientProvider.saasClient;
	}
	
	/**
	 * <p>get tenant-processor client</p>
	 * @return
	 * @throws Exception
	 */
	public static TenantClient getTenantClient() throws Exception {
		if(DWQueueClientProvider.tenantClient == null) {
			DWQueueProperties properties = DWQueueConfiguration.getProperties();
			String host = properties.getTenantProcessorHost();
			// Only the host is required here, and it is checked before taking the lock; a blank
			// host throws on every call until it is set.
			if(StringUtils.isBlank(host)) {
				throw new Exception("長連接Tenant設定異常(host)");
			}
			synchronized (TenantClient.class) {
				if(DWQueueClientProvider.tenantClient == null) {
					//see if we can find the config for TenantClient retryTimes && retryIntervalSec, if yes, then init with parameters
					TenantClient client;
					if(DWQueueClientProvider.retryTimes > 0 && DWQueueClientProvider.retryIntervalSec > 0) {
						client =  TenantClient.init(host, DWQueueClientProvider.retryTimes, DWQueueClientProvider.retryIntervalSec);
					} else {
						client =  TenantClient.init(host);
					}
					if (properties.isTenantTlsOn()) {
                        if (host.toLowerCase().endsWith(".cn")) {
                            client.openSSL(KeyStoreEnum.ALIYUN);
                        }
                        if (host.toLowerCase().endsWith(".com")) {
                            client.openSSL(KeyStoreEnum.AZURE);
                        }
                    }
					DWQueueClientProvider.tenantClient = client;
				}
			}
		}
		return DWQueueClientProvider.tenantClient;
	}
	
	/**
	 * <p>set retry times</p>
	 * @param retryTimes
	 */
	public static void setRetryTimes(int retryTimes) {
		DWQueueClientProvider.retryTimes = retryTimes;
	}
	
	/**
	 * <p>set retry interval seconds</p>
	 * @param retryIntervalSec
	 */
	public static void setRetryIntervalSec(int retryIntervalSec) {
		DWQueueClientProvider.retryIntervalSec = retryIntervalSec;
	}
}
