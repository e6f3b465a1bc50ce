/*
 * Holds one connection pool's option string exactly as configured, with a plain getter and setter.
 */
package com.drarenor.app.autoconfigure.properties;

/**
 * 连接池设定: 以 & 连接的连接字串参数, 如 "maxPoolSize=50&minPoolSize=5"
 */
public class DWMongodbConnectionPoolProperties {

	private String settings;

	public String getSettings() {
		return settings;
	}

	public void setSettings(String settings) {
		this.settings = settings;
	}
}
