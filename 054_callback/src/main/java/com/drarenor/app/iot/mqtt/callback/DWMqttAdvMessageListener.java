/*
 * Buffers MQTT messages from the Paho client thread in a shared list and hands them out oldest
 * first to a polling consumer. Each arrival is wrapped as a topic/message map, appended under the
 * list's lock, and any waiter is woken.
 */
package com.drarenor.app.iot.mqtt.callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class DWMqttAdvMessageListener implements IMqttMessageListener{
	private static final Log _log = LogFactory.getLog(DWMqttAdvMessageListener.class);
	/**
	 * Both methods synchronize on this list, so all access shares one monitor.
	 */
	ArrayList<Object> messages = new ArrayList<>();

	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		// The payload is decoded with the platform default charset.
		_log.debug(" -- MqttCallback -- topic : " + topic+",Qos : " + message.getQos()+",message : " + new String(message.getPayload()));
		Map<String, Object> dwMqttMessage = new HashMap<String, Object>();
		dwMqttMessage.put("topic", topic);
		dwMqttMessage.put("message", message);
		
		synchronized(messages) {
			messages.add(dwMqttMessage);
			messages.notifyAll();
		}
	}
	
	// Waits up to one second for a message; returns null if none arrived.
	public Object getNextMessage() {
		synchronized (messages) {
			if (messages.size() == 0) {
				try {
					messages.wait(1000L);
				} catch (InterruptedException e) {
				}
			}
			// Rechecked because the wait also returns on timeout, interrupt or spurious wakeup.
			if (messages.size() == 0) {
				return null;
			} else {
				return messages.remove(0);
			}
		}
	}
}
