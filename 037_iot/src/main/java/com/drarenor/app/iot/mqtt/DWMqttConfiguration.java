/*
 * Owns one lazily created Paho client that publish and subscribe share, and reads the settings
 * from the static DWMqttProperties holder on every call. getClient and destroy are synchronized on
 * the instance, so the client is built once and teardown does not race a concurrent first connect.
 * The settings must be installed before the first publish or subscribe, because they are read at
 * that point.
 */
package com.drarenor.app.iot.mqtt;

import com.drarenor.app.iot.mqtt.config.DWMqttConfig;

import java.nio.charset.StandardCharsets;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.springframework.beans.factory.DisposableBean;

/**
 * 程序的 MQTT 连接(mqttSrvHost, 如 tcp://127.0.0.1:1883): 第一次发送或订阅时才连接;
 * 发送的 QoS 与 retained 依 mqttTopicQos、mqttTopicRetained.
 */
public class DWMqttConfiguration implements DisposableBean {

	private final DWMqttConfig config = new DWMqttConfig();

	private MqttClient client;

	public synchronized MqttClient getClient() throws MqttException {
		if (client == null) {
			DWMqttProperties properties = DWMqttProperties.getProperties();
			// MemoryPersistence keeps in-flight message state only in memory, so that state is
			// gone when the process ends.
			MqttClient newClient = new MqttClient(properties.getHost(), properties.getClientId(), new MemoryPersistence());
			try {
				newClient.setTimeToWait(properties.getWaitForCompletion());
				newClient.connect(config.getConnectOptions(properties));
			} catch (MqttException e) {
				// After a failed connect, the new client is closed; any close failure is attached
				// as suppressed, so the connect error remains the one thrown.
				try {
					newClient.close();
				} catch (MqttException closeEx) {
					e.addSuppressed(closeEx);
				}
				throw e;
			}
			// The field is assigned only after a successful connect, so a failed attempt leaves it
			// null and the next call tries again.
			client = newClient;
		}
		return client;
	}

	public void publish(String topic, String message) throws MqttException {
		DWMqttProperties properties = DWMqttProperties.getProperties();
		// QoS and the retained flag are read on each call, so a newly installed settings object
		// applies from the next message.
		getClient().publish(topic, message.getBytes(StandardCharsets.UTF_8), properties.getTopicQos(), properties.isTopicRetained());
	}

	public void subscribe(String topic, IMqttMessageListener listener) throws MqttException {
		getClient().subscribe(topic, DWMqttProperties.getProperties().getTopicQos(), listener);
	}

	@Override
	public synchronized void destroy() throws MqttException {
		if (client != null) {
			// Disconnect is called only while connected; close then frees the client, and clearing
			// the field lets a later getClient build and connect a new one.
			if (client.isConnected()) {
				client.disconnect();
			}
			client.close();
			client = null;
		}
	}
}
