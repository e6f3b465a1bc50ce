/*
 * Holds the connection settings for a message broker: credentials string, protocol, host and port
 * are given to the constructor, while virtual host and management port keep their defaults.
 */
package com.drarenor.app.serviceclient.mq;

public class DWMqInfo {

	private String basic;

	private String protocol;

	private String host;

	private String port;

	private String virtualHost = null;

	private String webPort = "15672";

	public DWMqInfo(String basic, String protocol, String host, String port) {
		super();
		this.basic = null;
		this.protocol = null;
		this.host = null;
		this.port = null;
		this.basic = basic;
		this.protocol = protocol;
		this.host = host;
		this.port = port;
	}

	public String getBasic() {
		return this.basic;
	}

	public String getProtocol() {
		return this.protocol;
	}

	public String getHost() {
		return this.host;
	}

	/**
	 * Parses the stored string on each call; a null or non-numeric port throws
	 * NumberFormatException, e.g. "5672" returns 5672.
	 */
	public int getPort() {
		return Integer.valueOf(this.port);
	}

	/**
	 * null: DWMq uses its own virtual host.
	 */
	public String getVirtualHost() {
		return this.virtualHost;
	}

	/**
	 * The port of the broker's management API.
	 */
	public String getWebPort() {
		return this.webPort;
	}

}
