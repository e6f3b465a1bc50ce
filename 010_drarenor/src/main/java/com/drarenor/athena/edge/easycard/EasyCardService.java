/*
 * Reacts to a card on the reader in one of three ways: if a read was requested it sends the card
 * id back in a read message; otherwise, with a client connected, it sends a login message; with
 * none, it opens the configured page in the desktop browser with the id filled in. Taking the card
 * away sends a logout message to a connected client. A read request arrives as a socket message
 * through handleMessage and is kept in one flag that onCardPresent clears.
 */
package com.drarenor.athena.edge.easycard;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.athena.edge.core.EdgeService;
import com.drarenor.athena.edge.util.ExceptionMessageUtil;
import com.drarenor.gateway.websocket.EdgeWebSocketEndpoint;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EasyCardService extends EdgeService {
	private static Log log = LogFactory.getLog(EasyCardService.class);

	private static final String CARD_TYPE = "easycard";
	private static final String LOGIN_TYPE = "cardId";
	
	/**
	 * Its {cardId} placeholder is replaced by the id read from the card; for id 2467953115 the
	 * content becomes {"cardId":"2467953115","cardType":"easycard"}.
	 */
	private static final String LOGIN_WEB_SOCKET_JSON = 
			"{\"type\": \"login\","
			+ "\"category\": \"" + LOGIN_TYPE + "\","
			+ "\"content\": {\"cardId\":\"{cardId}\",\"cardType\":\"" + CARD_TYPE + "\"}"
			+ "}";
	/**
	 * Same as the login template but with type read, sent only in answer to a read request.
	 */
	private static final String READ_WEB_SOCKET_JSON = 
			"{\"type\": \"read\","
			+ "\"category\": \"" + LOGIN_TYPE + "\","
			+ "\"content\": {\"cardId\":\"{cardId}\",\"cardType\":\"" + CARD_TYPE + "\"}"
			+ "}";
	
	/**
	 * Set by a read message; cleared once the next card presence has been handled, whatever its
	 * outcome.
	 */
	private boolean waitForReadCardPresent = false;
	
	public EasyCardService() {
		cardReaderService = new EasyCardReaderService();
	}
	
	@Override
	protected void onCardPresent() {
		log.debug("receive card present event");
		
		if (waitForReadCardPresent) {
			try {
				String cardId = cardReaderService.read();
				log.debug("read card, card id[" + cardId + "]");
				
				// The placeholder is built from LOGIN_TYPE, so it is {cardId}; the templates and
				// the configured URL rely on that key matching.
				String message = READ_WEB_SOCKET_JSON.replace("{" + LOGIN_TYPE + "}", cardId);
				log.debug("send message [" + message + "]");
				
				EdgeWebSocketEndpoint.sendMessage(message);
			} catch (CardNotPresentException cardNotPresentExcepion) {
				log.error("card not present error");
				log.error(ExceptionMessageUtil.collectMessage(cardNotPresentExcepion));
			} catch (CardException cardException) {
				log.error("card reader read error");
				log.error(ExceptionMessageUtil.collectMessage(cardException));
			} catch (IOException ioException) {
				log.error("send message error");
				log.error(ExceptionMessageUtil.collectMessage(ioException));
			} finally {
				// Cleared in finally so one read request answers one card, even when reading or
				// sending fails.
				waitForReadCardPresent = false;
			}
		} else {
			if (EdgeWebSocketEndpoint.isConnected()) {
				log.debug("web socket client connected");

				try {
					String cardId = cardReaderService.read();
					String message = LOGIN_WEB_SOCKET_JSON.replace("{" + LOGIN_TYPE + "}", cardId);
					log.debug("send message [" + message + "]");
					
					EdgeWebSocketEndpoint.sendMessage(message);
				} catch (CardNotPresentException cardNotPresentExcepion) {
					log.error("card not present error");
					log.error(ExceptionMessageUtil.collectMessage(cardNotPresentExcepion));
				} catch (CardException cardException) {
					log.error("card reader read error");
					log.error(ExceptionMessageUtil.collectMessage(cardException));
				} catch (IOException ioException) {
					log.error("send message error");
					log.error(ExceptionMessageUtil.collectMessage(ioException));
				}
			} else {
				log.debug("web socket client no connected");
				
				try {
					String cardId = cardReaderService.read();
					// The configured URL may hold {cardId}, {cardType} and {loginType}; each
					// present one is replaced and absent ones change nothing.
					String openUrl = DWApplicationConfigUtils.getProperty("open.url.easycard");
					openUrl = openUrl.replace("{" + LOGIN_TYPE + "}", cardId);
					openUrl = openUrl.replace("{cardType}", CARD_TYPE);
					openUrl = openUrl.replace("{loginType}", LOGIN_TYPE);
					log.debug("open browser, uri[" + openUrl + "]");
					
					URI uri = new URI(openUrl);
					Desktop.getDesktop().browse(uri);
				} catch (CardNotPresentException cardNotPresentExcepion) {
					log.error("card not present error");
					log.error(ExceptionMessageUtil.collectMessage(cardNotPresentExcepion));
				} catch (CardException cardException) {
					log.error("card reader read error");
					log.error(ExceptionMessageUtil.collectMessage(cardException));
				} catch (IOException | UnsupportedOperationException ioException) {
					log.error("desktop open browser error");
					log.error(ExceptionMessageUtil.collectMessage(ioException));
				} catch (URISyntaxException URISyntaxException) {
					log.error("open url syntax error");
					log.error(ExceptionMessageUtil.collectMessage(URISyntaxException));
				}
			}
		}
	}

	@Override
	protected void onCardAbsent() {
		log.debug("receive card absent event");
		
		// Since onCardPresent clears the flag, this branch is taken only when a read request came
		// in while the card was already on the reader; then no logout is sent.
		if (waitForReadCardPresent) {
			log.debug("read card completed, on card absent");
		} else {
			if (EdgeWebSocketEndpoint.isConnected()) {
				log.debug("web socket client connected");
				log.debug("send message [" + LOGOUT_WEB_SOCKET_JSON + "]");

				try {
					EdgeWebSocketEndpoint.sendMessage(LOGOUT_WEB_SOCKET_JSON);
				} catch (IOException ioException) {
					log.error("send message error");
					log.error(ExceptionMessageUtil.collectMessage(ioException));
				}
			} else {
				log.debug("web socket client no connected");
			}
		}
	}

	@Override
	protected void handleMessage(Map<String, Object> message) {
		// String.valueOf turns a missing type into "null", so such messages and every type other
		// than read are ignored.
		String type = String.valueOf(message.get("type")); 
		if ("read".equals(type)) {
			waitForReadCardPresent = true;
		}
	}

	@Override
	public void onOpen() {
	}

	@Override
	public void onClose() {
	}
}
