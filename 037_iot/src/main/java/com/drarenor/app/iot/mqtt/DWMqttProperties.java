/*
 * Plain holder for the MQTT settings, plus one static slot that makes a single instance reachable
 * from code outside Spring. getProperties returns null until setProperties has run, so the slot
 * must be filled before DWMqttConfiguration or DWMqttConfig reads any value.
 */
package com.drarenor.app.iot.mqtt;

/**
 * MQTT 设定(bean dw-mqtt-properties), 同一个实例也以静态方式提供给 Spring 以外的程序
 */
public class DWMqttProperties {

	/**
	 * Shared instance behind getProperties; DWMqttConfiguration fetches it on each call instead of
	 * keeping it, so replacing it affects every later read.
	 */
	private static DWMqttProperties properties;

	/**
	 * Broker URI handed to the Paho client when the client is built, including scheme and port.
	 */
	private String host;
	private String username;
	private String password;
	private boolean autoReconnect;
	private boolean cleanSession;
	private boolean topicRetained;
	/**
	 * Passed to Paho only when the client is first created, so changing it later does not affect a
	 * client that already exists.
	 */
	private String clientId;
	/** 毫秒 */
	private int connectTimeout;
	/**
	 * QoS level used for both publishing and subscribing; MQTT defines the levels 0, 1 and 2.
	 */
	private int topicQos;
	/** 等待发送、订阅完成的毫秒数 */
	private long waitForCompletion;

	public static DWMqttProperties getProperties() {
		return properties;
	}

	public static void setProperties(DWMqttProperties properties) {
		DWMqttProperties.properties = properties;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isAutoReconnect() {
		return autoReconnect;
	}

	public void setAutoReconnect(boolean autoReconnect) {
		this.autoReconnect = autoReconnect;
	}

	public boolean isCleanSession() {
		return cleanSession;
	}

	public void setCleanSession(boolean cleanSession) {
		this.cleanSession = cleanSession;
	}

	public boolean isTopicRetained() {
		return topicRetained;
	}

	public void setTopicRetained(boolean topicRetained) {
		this.topicRetained = topicRetained;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getTopicQos() {
		return topicQos;
	}

	public void setTopicQos(int topicQos) {
		this.topicQos = topicQos;
	}

	public long getWaitForCompletion() {
		return waitForCompletion;
	}

	public void setWaitForCompletion(long waitForCompletion) {
		this.waitForCompletion = waitForCompletion;
	}
}
