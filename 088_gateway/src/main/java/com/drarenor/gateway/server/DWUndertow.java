/*
 * Builds an embedded Undertow factory whose port, IO threads and worker threads come from the
 * given settings, or from a default settings object when null is passed.
 */
package com.drarenor.gateway.server;

import org.springframework.boot.web.embedded.undertow.UndertowServletWebServerFactory;

/**
 * 數位導入内置undertow。
 */
public class DWUndertow extends UndertowServletWebServerFactory {
	private DWUndertowProperties properties;
	
	public DWUndertow(DWUndertowProperties properties) {
		if(properties == null) {
			this.properties = new DWUndertowProperties();
		}else {
			this.properties = properties;
		}
		
		initialize();
	}
	
	private void initialize() {
		super.setPort(properties.getPort());
		super.setIoThreads(properties.getIoThreads());
		super.setWorkerThreads(properties.getWorkerThreads());
	}
}
