/*
 * Ties the card reader to the web socket: a named background thread runs a CardEventRunner that
 * calls this object's waits, each of which blocks on the reader and then calls the subclass hook.
 * Incoming socket text is parsed as JSON into a map and passed to the subclass handler. Subclasses
 * must set cardReaderService before listeningCardEvent starts the thread.
 */
package com.drarenor.athena.edge.core;

import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.athena.edge.cardreader.CardReaderService;
import com.drarenor.athena.edge.cardreader.eventhandler.CardEventHandler;
import com.drarenor.athena.edge.cardreader.runner.CardEventRunner;
import com.drarenor.gateway.websocket.eventhandler.WebSocketEventHandler;
import com.google.gson.Gson;

import java.util.Map;

import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class EdgeService implements CardEventHandler, WebSocketEventHandler {
	private static Log log = LogFactory.getLog(EdgeService.class);
	
	/**
	 * The runner holds this object while it is still being built; nothing runs on it until
	 * listeningCardEvent.
	 */
	private CardEventRunner cardEventRunner = new CardEventRunner(this);
	private Thread cardEventThread = new Thread(cardEventRunner);
	protected CardReaderService cardReaderService;
	protected static final String LOGOUT_WEB_SOCKET_JSON = "{\"type\": \"login\",\"category\": \"logout\",\"content\": {}}";

	public EdgeService() {
		cardEventThread.setName("CardEventThread");
	}

	public void listeningCardEvent() {
		// Thread.start may be called only once, so a second call throws
		// IllegalThreadStateException.
		cardEventThread.start();
	}
	
	public void waitForCardPresent() throws CardException, CardNotPresentException {
		cardReaderService.waitForCardPresent();
		// Exceptions from the hook reach the runner just as reader errors do.
		onCardPresent();
	}

	public void waitForCardAbsent() throws CardException, CardNotPresentException {
		cardReaderService.waitForCardAbsent();
		onCardAbsent();
	}

	protected abstract void onCardPresent() throws CardException, CardNotPresentException;
	protected abstract void onCardAbsent() throws CardException, CardNotPresentException;
	
	@Override
	public void onReceiveMessage(String message) {
		log.debug("on receive message[" + message + "]");
		Gson gson = DWGsonProvider.getGson();
		@SuppressWarnings("unchecked")
		Map<String, Object> messageMap = gson.fromJson(message, Map.class);
		handleMessage(messageMap);
	}
	protected abstract void handleMessage(Map<String, Object> message);
}
