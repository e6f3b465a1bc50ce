/*
 * Two embedded Tomcat factory settings are applied here: the constructor stores a settings object,
 * falling back to a fresh default one when given null, and then registers a connector customizer.
 * When Spring Boot later creates the connector, that customizer copies port, queue, connection and
 * thread limits onto it, plus the relaxed character sets when they are set.
 */
package com.drarenor.gateway.server;

import com.ctrip.framework.apollo.core.utils.StringUtils;

import org.apache.catalina.connector.Connector;
import org.springframework.boot.web.embedded.tomcat.TomcatConnectorCustomizer;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;

/**
 * 數位導入内置tomcat。
 * 調整預設參數產生一個tomcat版本。
 */
public class DWTomcat extends TomcatServletWebServerFactory {

	private DWTomcatProperties properties;

	public DWTomcat(DWTomcatProperties properties) {

		// A null argument is replaced here, so the customizer can call the getters without null
		// checks.
		if(properties == null) {
			this.properties = new DWTomcatProperties();
		}else {
			this.properties = properties;
		}

		initialize();
	}

	private void initialize() {
		super.addConnectorCustomizers(new DWTomcatConnectorCustomizer());
	}

	private class DWTomcatConnectorCustomizer implements TomcatConnectorCustomizer {

		@Override
		public void customize(Connector connector) {
			// The port is passed through Integer.valueOf before it is set on the connector.
			connector.setPort(Integer.valueOf(properties.getPort()));

			connector.setProperty("acceptCount", properties.getAcceptCount());
			connector.setProperty("maxConnections", properties.getMaxConnections());
			connector.setProperty("minSpareThreads", properties.getMinSpareThreads());
			connector.setProperty("maxThreads", properties.getMaxThreads());

			// The relaxed character sets are set only when non-empty, so Tomcat keeps its own
			// default otherwise.
			if(!StringUtils.isEmpty(properties.getRelaxedPathChars())){
				connector.setProperty("relaxedPathChars", properties.getRelaxedPathChars());
			}

			if(!StringUtils.isEmpty(properties.getRelaxedQueryChars())){
				connector.setProperty("relaxedQueryChars", properties.getRelaxedQueryChars());
			}

		}

	}
}
