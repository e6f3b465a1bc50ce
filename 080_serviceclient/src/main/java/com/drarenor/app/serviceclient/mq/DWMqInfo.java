package com.drarenor.app.serviceclient.mq;

public class DWMqInfo {

	private String basic;

	private String protocol;

	private String host;

	private String port;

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

	public int getPort() {
		return Integer.valueOf(this.port);
	}

}
