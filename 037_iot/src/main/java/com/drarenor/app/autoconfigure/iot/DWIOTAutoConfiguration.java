/*
 * Spring configuration that turns environment properties into MQTT connection settings and
 * registers them as a bean, alongside two further beans built with no-arg constructors. Each
 * setting reads a key with a default value. The three numeric settings also fall back when the
 * value is empty or an unreplaced placeholder, and are then parsed. The filled object is handed to
 * a static setter before being returned.
 */
package com.drarenor.app.autoconfigure.iot;

import com.drarenor.app.iot.mqtt.DWMqttConfiguration;
import com.drarenor.app.iot.mqtt.DWMqttProperties;
import com.drarenor.app.iot.mqtt.config.DWMqttConfig;

import java.util.Objects;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class DWIOTAutoConfiguration {

    @Bean(value = "dw-mqtt-properties")
    public DWMqttProperties getProperties(Environment env) {
        DWMqttProperties properties = new DWMqttProperties();
        // Host has no default, so it stays null when mqttSrvHost is absent.
        properties.setHost(env.getProperty("mqttSrvHost"));
        properties.setUsername(env.getProperty("mqttSrvUsername","")); 
        properties.setPassword(env.getProperty("mqttSrvPassword","")); 
        // Boolean.parseBoolean gives true only for "true" in any case, so a value like "yes", ""
        // or a placeholder turns reconnect off despite the "true" default.
        properties.setAutoReconnect(Boolean.parseBoolean(env.getProperty("mqttSrvReconnect","true"))); 
        properties.setCleanSession(Boolean.parseBoolean(env.getProperty("mqttSrvCleanSession","false"))); 
        properties.setTopicRetained(Boolean.parseBoolean(env.getProperty("mqttTopicRetained","true")));        
        properties.setClientId(env.getProperty("mqttSrvClientId","superman999")); 
        // empty values and unreplaced "@name@" build placeholders fall back to the default
        String mqttSrvConnectTimeoutString = env.getProperty("mqttSrvConnectTimeout","5000");
        if(mqttSrvConnectTimeoutString.isEmpty() || Objects.equals("@mqttSrvConnectTimeout@", mqttSrvConnectTimeoutString)) {
            mqttSrvConnectTimeoutString = "5000";
        } 
        // Any other non-numeric text, e.g. "5s", makes parseInt throw NumberFormatException and
        // stops creation of this bean.
        properties.setConnectTimeout(Integer.parseInt(mqttSrvConnectTimeoutString)); 
        String mqttTopicQosString = env.getProperty("mqttTopicQos","1");
        if(mqttTopicQosString.isEmpty() ||  Objects.equals("@mqttTopicQos@", mqttTopicQosString)) {
            mqttTopicQosString = "1";
        } 
        properties.setTopicQos(Integer.parseInt(mqttTopicQosString));        
        String mqttWaitForCompletionString = env.getProperty("mqttWaitForCompletion","10000");
        if(mqttWaitForCompletionString.isEmpty() ||  Objects.equals("@mqttWaitForCompletion@",mqttWaitForCompletionString)) {
            mqttWaitForCompletionString = "10000";
        } 
        properties.setWaitForCompletion(Long.parseLong(mqttWaitForCompletionString));
        // Called only after every field is set, so the static copy never sees a partly filled
        // object.
        DWMqttProperties.setProperties(properties);
        return properties;
    } 
     
    @Bean
    public DWMqttConfiguration mqttConfiguration() {
        return new DWMqttConfiguration();
    }
    
    @Bean
    public DWMqttConfig mqttConfig() {
        return new DWMqttConfig();
    }
    
}
