/*
 * At startup, selects one card-reader bean by the athena.cardreader.type property, makes it the
 * static event handler of the /edge WebSocket endpoint, then starts its card listening.
 */
package com.drarenor.gateway.config;

import com.drarenor.athena.edge.core.EdgeService;
import com.drarenor.gateway.websocket.EdgeWebSocketEndpoint;

import jakarta.annotation.PostConstruct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.server.standard.ServerEndpointExporter;

@Configuration
@AutoConfigureAfter({CardReaderTypeConfig.class})
@EnableWebSocket
public class EdgeServiceConfig {
	private static Log log = LogFactory.getLog(EdgeServiceConfig.class);

	@Autowired
	private ApplicationContext context;
	// #{null} turns a missing property into null instead of a startup failure.
	@Value("${athena.cardreader.type:#{null}}")
	private String cardReaderType;
	
	@Bean
	public ServerEndpointExporter serverEndpoint() {
		return new ServerEndpointExporter();
	}
	
	@PostConstruct
	public void determineEdgService() {
		log.debug("athena.cardreader.type=" + cardReaderType);
		// Unset or empty selects rfidtag; athena.cardreader.type=qrcode would fetch the qrcode
		// bean.
		if(cardReaderType == null || "".equals(cardReaderType)) {
			cardReaderType = "rfidtag";
		}
		// An unknown name makes getBean throw, failing startup; a bean not implementing
		// EdgeService fails the cast.
		EdgeService edgeService = (EdgeService) context.getBean(cardReaderType);
		log.debug("edge service class=" + edgeService.getClass().getCanonicalName());
		// The handler is installed before listening starts.
		EdgeWebSocketEndpoint.setWebSocketEventHandler(edgeService);
		edgeService.listeningCardEvent();
	}
}
