/*
 * Turns keyboard-simulated card events into login, read and logout messages. The constructor
 * installs a KeyboardReaderService, and onCardPresent casts it back to fetch the last typed card
 * number. A WebSocket message of type read arms waitForReadCardPresent, so the next present card
 * is reported as a read message instead of a login. Otherwise a present card logs in through the
 * connected WebSocket client or, with none connected, by opening the configured open.url.easycard
 * address in the desktop browser. A removed card sends a logout message to a connected client
 * unless the read flag is still set.
 */
package com.drarenor.athena.edge.keyboard;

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

/**
 * <pre>
 * 1. 模擬感應卡
 * </pre>
 */
public class KeyboardService extends EdgeService {

	private static Log log = LogFactory.getLog(KeyboardService.class);

	/**
	 * Reported as cardType in both JSON templates and substituted for {cardType} in the browser
	 * address.
	 */
	private static final String CARD_TYPE = "easycard";

	/**
	 * Used only to fill the {loginType} placeholder of the browser address.
	 */
	private static final String LOGIN_TYPE = "cardId";

	/**
	 * Its {cardId} placeholder is replaced by the typed number; e.g. input 12345 gives content
	 * {"cardId":"12345","cardType":"easycard"}.
	 */
	private static final String LOGIN_WEB_SOCKET_JSON = "{\"type\": \"login\"," 
														+ "\"category\": \"cardId\","
														+ "\"content\": {" 
														+ "\"cardId\":\"{cardId}\"," 
														+ "\"cardType\":\""+CARD_TYPE+"\""
														+ "}}";

	/**
	 * Identical to the login template except that type is read; it is sent only while a read
	 * request is pending.
	 */
	private static final String READ_WEB_SOCKET_JSON = "{\"type\": \"read\"," 
														+ "\"category\": \"cardId\","
														+ "\"content\": {" 
														+ "\"cardId\":\"{cardId}\"," 
														+ "\"cardType\":\""+CARD_TYPE+"\""
														+ "}}";
	
	/**
	 * Set by handleMessage on a read message and cleared by onCardPresent after one read attempt;
	 * both card event handlers branch on it.
	 */
	private boolean waitForReadCardPresent = false;
	
	public KeyboardService() {
		// onCardPresent casts cardReaderService back to KeyboardReaderService, so this must stay
		// the keyboard reader or those casts throw ClassCastException.
		this.cardReaderService = new KeyboardReaderService();
	}

	/**
	 * 如果卡片在位置上, 且等待讀卡事件通知, 則執行讀卡流程<br>
	 * 如果卡片在位置上, 有web socket連接, 發送登入訊息<br>
	 * 如果卡片在位置上, 沒有web socket連接, 開啟瀏覽器登入<br>
	 * 
	 * @throws CardException
	 * @throws CardNotPresentException
	 */
	@Override
	protected void onCardPresent() throws CardException, CardNotPresentException {

		log.debug("receive card present event");

		// 如果卡片在位置上, 且等待讀卡事件通知, 則執行讀卡流程
		if (this.waitForReadCardPresent) {
			
			// Only the WebSocket send can fail here, and the finally clears the flag even then, so
			// each read request turns exactly one present card into a read message.
			try {
				// 獲取卡號
				String cardId = ((KeyboardReaderService)this.cardReaderService).getCardId();

				log.debug("read card, card id[" + cardId + "]");

				// 設定回傳資訊,卡號
				String message = READ_WEB_SOCKET_JSON.replace("{cardId}", cardId);

				log.debug("send message [" + message + "]");

				// 發送讀卡訊息
				EdgeWebSocketEndpoint.sendMessage(message);
			} catch (IOException ioException) {
				log.error("send message error");
				log.error(ExceptionMessageUtil.collectMessage(ioException));
			} finally {
				// 重設等待讀卡事件通知
				this.waitForReadCardPresent = false;
			}
		} else {
			// 如果卡片在位置上, 有web socket連接, 發送登入訊息
			if (EdgeWebSocketEndpoint.isConnected()) {

				log.debug("web socket client connected");
				// 獲取卡號
				try {
					// Before any keyboard input the reader's card id is the empty string, which
					// yields an empty cardId value rather than a failure.
					String cardId = ((KeyboardReaderService)this.cardReaderService).getCardId();
					
					// 設定登入訊息
					String message = LOGIN_WEB_SOCKET_JSON.replace("{cardId}", cardId);

					log.debug("send message [" + message + "]");

					// 發送登入訊息
					EdgeWebSocketEndpoint.sendMessage(message);
				} catch (IOException ioException) {
					log.error("send message error");
					log.error(ExceptionMessageUtil.collectMessage(ioException));
				}

			}
			// 如果卡片在位置上, 沒有web socket連接, 開啟瀏覽器登入
			else {
				log.debug("web socket client no connected");
				// 獲取卡號
				try {
					String cardId = ((KeyboardReaderService)this.cardReaderService).getCardId();
					// The configured address may hold {cardId}, {cardType} and {loginType}; each
					// is replaced in turn, and any placeholder it lacks is simply left alone by
					// replace.
					String openUrl = DWApplicationConfigUtils.getProperty("open.url.easycard");

					openUrl = openUrl.replace("{cardId}", cardId);
					openUrl = openUrl.replace("{cardType}", CARD_TYPE);
					openUrl = openUrl.replace("{loginType}", LOGIN_TYPE);

					// 開啟瀏覽器登入
					log.debug("open browser, uri[" + openUrl + "]");
					// A typed number with characters not allowed in a URI, such as a space, makes
					// this throw URISyntaxException, which is logged below.
					URI uri = new URI(openUrl);
					// Desktop.getDesktop throws UnsupportedOperationException where the platform
					// has no desktop support, hence that exception is caught together with
					// IOException.
					Desktop.getDesktop().browse(uri);
				} catch (IOException | UnsupportedOperationException ioException) {
					log.error("desktop open browser error");
					log.error(ExceptionMessageUtil.collectMessage(ioException));
				} catch (URISyntaxException uriSyntaxException) {
					log.error("open url syntax error");
					log.error(ExceptionMessageUtil.collectMessage(uriSyntaxException));
				}
			}
		}
	}

	/**
	 * 如果仍在等待讀卡事件, 則只記錄離卡<br>
	 * 否則通知web socket連接登出<br>
	 * 
	 * @throws CardException
	 * @throws CardNotPresentException
	 */
	@Override
	protected void onCardAbsent() throws CardException, CardNotPresentException {
		log.debug("receive card absent event");
		// Taken only while a read request has not yet been consumed by onCardPresent; the flag is
		// left set, so the next present card is still reported as a read.
		if (this.waitForReadCardPresent) {
			log.debug("read card completed, on card absent");
		} else {
			if (EdgeWebSocketEndpoint.isConnected()) {
				log.debug("web socket client connected");
				// The logout message carries an empty content object and needs no card number.
				String message = "{\"type\": \"login\",\"category\": \"logout\",\"content\": {}}";
				log.debug("send message [" + message + "]");
				try {
					EdgeWebSocketEndpoint.sendMessage(message);
				} catch (IOException exception) {
					log.error("send message error");
					log.error(ExceptionMessageUtil.collectMessage(exception));
				}
			} else {
				log.debug("web socket client no connected");
			}
		}

	}

	/**
	 * Opening and closing the connection need no action for the keyboard reader.
	 */
	@Override
	public void onOpen() {

	}

	@Override
	public void onClose() {

	}

	/**
	 * 如果為讀卡訊息, 設定等待讀卡事件
	 */
	@Override
	protected void handleMessage(Map<String, Object> messageMap) {

		// String.valueOf turns a missing type into the text "null", so such messages fail the
		// check below without an exception.
		String type = String.valueOf(messageMap.get("type"));
		
		// 如果為讀卡訊息, 設定等待讀卡事件
		if ("read".equals(type)) {
			// Only arms the flag; the read message itself is sent when the next card is present.
			this.waitForReadCardPresent = true;
		}

	}


}
