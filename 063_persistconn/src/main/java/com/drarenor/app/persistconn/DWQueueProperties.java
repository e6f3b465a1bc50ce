package com.drarenor.app.persistconn;

import org.apache.commons.lang3.StringUtils;

/**
 * client queue properties
 */
public class DWQueueProperties {
	/**
	 * saas client retry times
	 */
	private int retryTimes = -1;
	/**
	 * saas client retry interval seconds
	 */
	private int retryIntervalSec = -1;
	/**
	 * <strong> whether SaasClient use https, default is false </strong>
	 */
	private boolean saasRabbitmqIsHttps = false;
	/**
	 * open or not used for saas ssl tls rabbitmq
	 * default off
	 */
	private boolean queueSaasTlsOn = false;
	/**
	 * <strong><em>saas host</em></strong>
	 */
	private String saasRabbitmqHost;
	/**
	 * saas amqp port, default is 5672
	 */
	private int saasRabbitmqAmqpPort = 5672;
	/**
	 * saas http port, default is 15672
	 */
	private int saasRabbitmqHttpPort = 15672;
	/**
	 * saas username 
	 */
	private String saasRabbitmqUsername = "";
	/**
	 * saas password
	 */
	private String saasRabbitmqPassword = "";
	/**
	 * tenant-processor host
	 */
	private String tenantProcessorHost = "";
    /**
     * open ssl tls for tenant request or not
     * default off
     */
    private boolean tenantTlsOn = false;
    /**
     * saas processor host
     */
    private String saasProcessorHost = "";
    /**
     * saas standby on or not, default off
     */
    private boolean saasStandbyOn = false;
    /**
     * tenant standby on or not, default off
     */
    private boolean tenantStandbyOn = false;
	
	/**
	 * <p>get saas retry times</p>
	 * @return
	 */
	public int getRetryTimes() {
		return retryTimes;
	}
	/**
	 * <p>set saas retry times</p>
	 * @param retryTimes
	 * default is -1
	 */
	public void setRetryTimes(int retryTimes) {
		this.retryTimes = retryTimes;
	}
	/**
	 * <p>get saas retry interval seconds</p>
	 * @return
	 */
	public int getRetryIntervalSec() {
		return retryIntervalSec;
	}
	/**
	 * <p>set saas retry interval seconds</p>
	 * @param retryIntervalSec
	 * default is -1
	 */
	public void setRetryIntervalSec(int retryIntervalSec) {
		this.retryIntervalSec = retryIntervalSec;
	}
	
	/**
	 * <p>is saas rabbitmq is https or http</p> 
	 * @return
	 */
	public boolean isSaasRabbitmqIsHttps() {
		// The client provider maps true to SaasClient.Protocol.HTTPS and false to HTTP.
		return saasRabbitmqIsHttps;
	}
	/**
	 * <p>set saas rabbitmq is https or http, default is false</p>
	 * @param saasRabbitmqIsHttps
	 */
	public void setSaasRabbitmqIsHttps(boolean saasRabbitmqIsHttps) {
		this.saasRabbitmqIsHttps = saasRabbitmqIsHttps;
	}

    /**
     * <p>whether need to open ssl tls certification for saas queue client or not</p>
     * @return
     */
    public boolean isQueueSaasTlsOn() {
        // When true, the provider picks the keystore from the saas host suffix (".cn" or ".com").
        return queueSaasTlsOn;
    }

    /**
     * <p>set openssl tls or not for saas queue</p>
     * @param queueSaasTlsOn
     */
    public void setQueueSaasTlsOn(boolean queueSaasTlsOn) {
        this.queueSaasTlsOn = queueSaasTlsOn;
    }

	/**
	 * <p>get saas host</p>
	 * @return
	 */
	public String getSaasRabbitmqHost() {
		// Has no default, so this is null until set; validate treats null as blank.
		return saasRabbitmqHost;
	}
	/**
	 * <p>set saas host</p>
	 * @param saasRabbitmqHost
	 */
	public void setSaasRabbitmqHost(String saasRabbitmqHost) {
		this.saasRabbitmqHost = saasRabbitmqHost;
	}
	
	/**
	 * <p>get saas amqp port</p>
	 * @return
	 */
	public int getSaasRabbitmqAmqpPort() {
		// Default 5672. No range check happens anywhere shown, and validate ignores ports.
		return saasRabbitmqAmqpPort;
	}
	/**
	 * <p>set saas amqp port, default is 5672</p>
	 * @param saasRabbitmqAmqpPort
	 */
	public void setSaasRabbitmqAmqpPort(int saasRabbitmqAmqpPort) {
		this.saasRabbitmqAmqpPort = saasRabbitmqAmqpPort;
	}
	
	/**
	 * <p>get saas http port</p>
	 * @return
	 */
	public int getSaasRabbitmqHttpPort() {
		// Default 15672; not checked by validate.
		return saasRabbitmqHttpPort;
	}
	/**
	 * <p>set saas http port, default is 15672</p>
	 * @param saasRabbitmqHttpPort
	 */
	public void setSaasRabbitmqHttpPort(int saasRabbitmqHttpPort) {
		this.saasRabbitmqHttpPort = saasRabbitmqHttpPort;
	}
	
	/**
	 * <p>get saas username</p>
	 * @return
	 */
	public String getSaasRabbitmqUsername() {
		return saasRabbitmqUsername;
	}
	/**
	 * <p>set saas username </p>
	 * @param saasRabbitmqUsername
	 */
	public void setSaasRabbitmqUsername(String saasRabbitmqUsername) {
		this.saasRabbitmqUsername = saasRabbitmqUsername;
	}
	
	/**
	 * <p>get saas password</p>
	 * @return
	 */
	public String getSaasRabbitmqPassword() {
		return saasRabbitmqPassword;
	}
	/**
	 * <p>set saas password</p>
	 * @param saasRabbitmqPassword
	 */
	public void setSaasRabbitmqPassword(String saasRabbitmqPassword) {
		this.saasRabbitmqPassword = saasRabbitmqPassword;
	}
	
	/**
	 * <p>get tenant-processor host</p>
	 * @return
	 */
	public String getTenantProcessorHost() {
		// Default is "". The client provider throws when this is blank, before any tenant client
		// is built.
		return tenantProcessorHost;
	}
	/**
	 * <p>set tenant-processor host, default is ""</p>
	 * @param tenantProcessorHost
	 */
	public void setTenantProcessorHost(String tenantProcessorHost) {
		this.tenantProcessorHost = tenantProcessorHost;
	}

	/**
	 * <p>whether tenant should open ssl tls certification or not</p>
	 * @return
	 */
    public boolean isTenantTlsOn() {
        // When true, the tenant client's keystore is chosen by the tenant host suffix, the same
        // way as for saas.
        return tenantTlsOn;
    }

    /**
     * <p>set openssl tls or not for tenant request</p>
     * @param tenantTlsOn
     */
    public void setTenantTlsOn(boolean tenantTlsOn) {
        this.tenantTlsOn = tenantTlsOn;
    }

    public String getSaasProcessorHost() {
        return saasProcessorHost;
    }

    public void setSaasProcessorHost(String saasProcessorHost) {
        this.saasProcessorHost = saasProcessorHost;
    }

    public boolean isSaasStandbyOn() {
        return saasStandbyOn;
    }

    public void setSaasStandbyOn(boolean saasStandbyOn) {
        this.saasStandbyOn = saasStandbyOn;
    }

    public boolean isTenantStandbyOn() {
        return tenantStandbyOn;
    }

    public void setTenantStandbyOn(boolean tenantStandbyOn) {
        this.tenantStandbyOn = tenantStandbyOn;
    }

    /**
     * StringUtils.isBlank counts null, empty and whitespace-only strings as blank. With the
     * defaults (null host, "" username and password), a fresh instance always fails here. Ports,
     * TLS flags and the tenant host are not checked.
     */
    public void validate() throws Exception {
		if(StringUtils.isBlank(this.saasRabbitmqHost) || StringUtils.isBlank(this.saasRabbitmqUsername) || StringUtils.isBlank(this.saasRabbitmqPassword)) {
			throw new Exception("長連接Saas設定異常(host, username or password)");
		}
	} 
}
