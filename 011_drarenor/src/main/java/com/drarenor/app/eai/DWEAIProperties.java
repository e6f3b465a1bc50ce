/*
 * Holds the process-wide EAI configuration: REST path settings, host identity, server
 * registration, async pool options, and nested exclusion and sync-product settings. One instance
 * is installed through setProperties and read through getProperties, which throws until one is
 * set, so setup must install it before any reader runs. The service path is built from the base
 * path and an optional identifier, and the callback and syncProd paths append a suffix to it.
 */
package com.drarenor.app.eai;

import com.drarenor.app.container.exceptions.DWRuntimeException;

public class DWEAIProperties {

	private static DWEAIProperties properties;

	public static void setProperties(DWEAIProperties properties) {
		DWEAIProperties.properties = properties;
	}

	/**
	 * Fails fast with DWRuntimeException instead of returning null when setProperties was never
	 * called or was given null.
	 */
	public static DWEAIProperties getProperties() {
		if(DWEAIProperties.properties == null) {
			throw new DWRuntimeException("DWEAIProperties properties is not ready, please contact DAP for this issue.");
		}
		return DWEAIProperties.properties;
	}

	public final static String DEFAULT_BASE_PATH = "/eai";
	public final static String DEFAULT_HOST_VER = "1.0.0";

	/**
	 * Starts at "/eai" and is the first part of every derived path below; contextPath is not part
	 * of those paths.
	 */
	private String restfulServiceBasePath = DEFAULT_BASE_PATH;
	private String restfulServicePathIdentifier;
	private String contextPath = "";

	private String hostId;
	private String hostUid;
	private String hostProd;
	/**
	 * Defaults to "1.0.0"; the other host fields have no initializer and stay null until set.
	 */
	private String hostVer = DEFAULT_HOST_VER;
	private String hostRetryTimes;
	private String hostRetryInterval;
	private String hostConcurrence;
	private String hostIp;

	private String serverUrl;
	private String serverRegisterServicePath;

	private boolean isStandardHostProduct = false;

	/**
	 * Has no initializer, so it is 0 until set, as is the thread count below.
	 */
	private long redisKeyExpireTime;
	private boolean fasyncTaskPoolEnable = false;
	private int fasyncTaskExecutorServiceThreads;
	private String fasyncTaskExecutorServiceThreadNamePrefix = "EAIController-fasync-pool-";
	/**
	 * Both nested objects are created eagerly and have no setters, so they are never null and
	 * callers change them in place through the returned references.
	 */
	private DWEAIAttachAppAuthProperties attachAppAuthProperties = new DWEAIAttachAppAuthProperties();
	private DWEAISyncProdProperties syncProdProperties = new DWEAISyncProdProperties();

	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public void setRestfulServiceBasePath(String restfulServiceBasePath) {
		this.restfulServiceBasePath = restfulServiceBasePath;
	}

	public String getRestfulServiceBasePath() {
		return restfulServiceBasePath;
	}

	public void setRestfulServicePathIdentifier(String id) {
		this.restfulServicePathIdentifier = id;
	}

	public String getRestfulServicePathIdentifier() {
		return this.restfulServicePathIdentifier;
	}

	/**
	 * A null or empty identifier gives the base path unchanged; otherwise both parts are joined
	 * with "/", so "/eai" and "v2" give "/eai/v2".
	 */
	public String getRestfulServicePath() {
		if(this.restfulServicePathIdentifier == null || this.restfulServicePathIdentifier.isEmpty()) {
			return this.restfulServiceBasePath;
		}
		return String.join("/", this.restfulServiceBasePath, this.restfulServicePathIdentifier);
	}

	/**
	 * Builds on getRestfulServicePath, giving "/eai/v2/callback" with identifier "v2" or
	 * "/eai/callback" without one.
	 */
	public String getRestfulServiceCallbackPath() {
		return this.getRestfulServicePath() + "/callback";
	}

	/**
	 * Same pattern as the callback path: "/eai/v2/syncProd" with identifier "v2", or
	 * "/eai/syncProd" without one.
	 */
	public String getRestfulServiceSyncProdPath() {
		return this.getRestfulServicePath() + "/syncProd";
	}

	public void setHostVer(String hostVer) {
		this.hostVer = hostVer;
	}

	public String getHostVer() {
		return hostVer;
	}

	public String getHostRetryTimes() {
		return hostRetryTimes;
	}

	public void setHostRetryTimes(String hostRetryTimes) {
		this.hostRetryTimes = hostRetryTimes;
	}

	public String getHostRetryInterval() {
		return hostRetryInterval;
	}

	public void setHostRetryInterval(String hostRetryInterval) {
		this.hostRetryInterval = hostRetryInterval;
	}

	public String getHostConcurrence() {
		return hostConcurrence;
	}

	public void setHostConcurrence(String hostConcurrence) {
		this.hostConcurrence = hostConcurrence;
	}

	public String getHostId() {
		return hostId;
	}

	public void setHostId(String hostId) {
		this.hostId = hostId;
	}

	public String getHostUid() {
		return hostUid;
	}

	public void setHostUid(String hostUid) {
		this.hostUid = hostUid;
	}

	public String getHostProd() {
		return hostProd;
	}

	public void setHostProd(String hostProd) {
		this.hostProd = hostProd;
	}

	public String getHostIp() {
		return hostIp;
	}

	public void setHostIp(String hostIp) {
		this.hostIp = hostIp;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getServerRegisterServicePath() {
		return serverRegisterServicePath;
	}

	public void setServerRegisterServicePath(String serverRegisterServicePath) {
		this.serverRegisterServicePath = serverRegisterServicePath;
	}

	public boolean isStandardHostProduct() {
		return isStandardHostProduct;
	}

	public void setStandardHostProduct(boolean standardHostProduct) {
		isStandardHostProduct = standardHostProduct;
	}

	public DWEAIAttachAppAuthProperties getAttachAppAuthProperties() {
		return this.attachAppAuthProperties;
	}

	public DWEAISyncProdProperties getSyncProdProperties() {
		return this.syncProdProperties;
	}

	public void setRedisKeyExpireTime(long redisKeyExpireTime) {
		this.redisKeyExpireTime = redisKeyExpireTime;
	}

	public long getRedisKeyExpireTime() {
		return this.redisKeyExpireTime;
	}

	public void setFasyncTaskExecutorServiceThreads(int fasyncTaskExecutorServiceThreads) {
		this.fasyncTaskExecutorServiceThreads = fasyncTaskExecutorServiceThreads;
	}

	public int getFasyncTaskExecutorServiceThreads() {
		return fasyncTaskExecutorServiceThreads;
	}

	public void setFasyncTaskExecutorServiceThreadNamePrefix(String fasyncTaskExecutorServiceThreadNamePrefix) {
		this.fasyncTaskExecutorServiceThreadNamePrefix = fasyncTaskExecutorServiceThreadNamePrefix;
	}

	public String getFasyncTaskExecutorServiceThreadNamePrefix() {
		return fasyncTaskExecutorServiceThreadNamePrefix;
	}

	public void setFasyncTaskPoolEnable(boolean fasyncTaskPoolEnable) {
		this.fasyncTaskPoolEnable = fasyncTaskPoolEnable;
	}

	public boolean getFasyncTaskPoolEnable() {
		return this.fasyncTaskPoolEnable;
	}
}
