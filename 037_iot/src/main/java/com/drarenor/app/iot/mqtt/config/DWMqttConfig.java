/*
 * Builds a new Paho connect options object from the settings on each call. The connect timeout is
 * truncated to whole seconds with a floor of one: 2500 ms gives 2 and 300 ms gives 1 rather than
 * 0.
 */
package com.drarenor.app.iot.mqtt.config;

import com.drarenor.app.iot.mqtt.DWMqttProperties;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

/**
 * 由 MQTT 设定做成 Paho 的连接选项
 */
public class DWMqttConfig {

	public MqttConnectOptions getConnectOptions(DWMqttProperties properties) {
		MqttConnectOptions options = new MqttConnectOptions();
		// Credentials are set only when the username is non-empty; in that case a null password
		// becomes an empty char array rather than null.
		if (properties.getUsername() != null && !properties.getUsername().isEmpty()) {
			options.setUserName(properties.getUsername());
			options.setPassword(properties.getPassword() == null ? new char[0] : properties.getPassword().toCharArray());
		}
		options.setAutomaticReconnect(properties.isAutoReconnect());
		options.setCleanSession(properties.isCleanSession());
		// the setting is in milliseconds, Paho's in seconds
		options.setConnectionTimeout(Math.max(1, properties.getConnectTimeout() / 1000));
		return options;
	}
}
