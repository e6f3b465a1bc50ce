/*
 * Drives RFID card login and key writing from card events and WebSocket messages. handleMessage
 * arms a pending write when an auth/writeCard message carries a secretKey. The next onCardPresent
 * writes that key onto the card instead of logging in, then arms a one-time skip so the following
 * onCardAbsent sends no logout. Without a pending write, a present card's key is read back and
 * sent as a WebSocket login message, or put into the configured open.url.rfidtag address and
 * opened in the desktop browser when no client is connected. A removed card sends a logout message
 * to a connected client.
 */
package com.drarenor.athena.edge.rfidtag;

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
 * RFID感應卡登入及寫卡服務
 */
public class RFIDTagService extends EdgeService {

	private static Log log = LogFactory.getLog(RFIDTagService.class);

	/**
	 * {secretKey} is replaced by the key read from the card; e.g. a card holding abc yields
	 * content {"secretKey":"abc"}.
	 */
	private static String LOGIN_WEB_SOCKET_JSON = "{\"type\": \"login\"," + 
													"\"category\": \"login\"," + 
													"\"content\": {" + 
															"\"secretKey\":\"{secretKey}\"" + 
													        "}" + 
													"}";	
	
	/**
	 * 收到寫卡通知後設定true, 寫卡後重設false
	 */
	private boolean waitForWriteCardPresent = false;

	/**
	 * 寫卡後設定true, 離卡時不通知登出並重設false
	 */
	private boolean waitForWriteCardAbsent = false;
	
	/**
	 * 秘鑰存放
	 */
	protected String secretKey = null;
	
	
	/**
	 * 初始化
	 */
	public RFIDTagService() {
		// The reader writes the key into blocks 4 to 39 and read returns the characters up to the
		// first zero byte, so a key written here is what the login branches later read back.
		this.cardReaderService = new RFIDTagCardReaderService();
	}

	
	/**
	 * 如果卡片在位置上, 且等待寫卡事件通知, 則執行寫卡流程<br>
	 * 如果卡片在位置上, 有web socket連接, 發送登入訊息<br>
	 * 如果卡片在位置上, 沒有web socket連接, 開啟瀏覽器登入<br>
	 */
	@Override
	protected void onCardPresent() {

		log.debug("receive card present event");

		// 如果卡片在位置上, 且等待寫卡事件通知, 則執行寫卡流程
		if (this.waitForWriteCardPresent) {
			
			// secretKey is non-null here because handleMessage sets it together with the flag, and
			// String.valueOf never returns null.
			try {
				// 獲取秘鑰, 設定卡片數值
				log.debug("write card");
				// Whether or not the write succeeds, the finally below disarms the write and arms
				// the one-time skip of the logout for the next absence.
				this.cardReaderService.write(this.secretKey);

			} catch (CardNotPresentException cardNotPresentExcepion) {
				// CardNotPresentException is a subclass of CardException, so its catch has to come
				// before the general one to be reached.
				log.error("card not present error");
				log.error(ExceptionMessageUtil.collectMessage(cardNotPresentExcepion));
			} catch (CardException cardException) {
				log.error("card reader read error");
				log.error(ExceptionMessageUtil.collectMessage(cardException));
			} finally {
				// 重設等待寫卡事件通知
				this.waitForWriteCardPresent = false;
				// 設定等待離卡事件
				this.waitForWriteCardAbsent = true;
			}
		} else {
			// 如果卡片在位置上, 有web socket連接, 發送登入訊息
			if (EdgeWebSocketEndpoint.isConnected()) {

				log.debug("web socket client connected");
				// 獲取秘鑰
				try {

					// read stops at the first zero byte or after block 39, so a card with nothing
					// written gives an empty key.
					String secretKey = this.cardReaderService.read();
					
					// 設定登入訊息
					String message = LOGIN_WEB_SOCKET_JSON.replace("{secretKey}", secretKey);
					
					// Unlike the logout message, the login message is logged without its content,
					// so the key does not appear in the debug log.
					log.debug("send login message");

					// 發送登入訊息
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

			}
			// 如果卡片在位置上, 沒有web socket連接, 開啟瀏覽器登入
			else {
				log.debug("web socket client no connected");
				try {
					// 獲取秘鑰
					String secretKey = this.cardReaderService.read();					
					// The configured address carries a {secretKey} placeholder; a key with
					// characters not allowed in a URI makes new URI throw URISyntaxException.
					String openUrl = DWApplicationConfigUtils.getProperty("open.url.rfidtag");
					
					openUrl = openUrl.replace("{secretKey}", secretKey);

					// 開啟瀏覽器登入
					log.debug("open browser");
					URI uri = new URI(openUrl);
					// UnsupportedOperationException comes from platforms without desktop support
					// and is handled like a browse IOException.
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
				} catch (URISyntaxException uriSyntaxException) {
					log.error("open url syntax error");
					log.error(ExceptionMessageUtil.collectMessage(uriSyntaxException));
				}

			}
		}
	}

	/**
	 * 如果寫卡後離卡, 重設等待離卡事件, 不通知登出<br>
	 * 否則如有web socket連接, 通知登出<br>
	 */
	@Override
	protected void onCardAbsent() {
		
		log.debug("receive card absent event");
		
		// 寫卡後離卡, 重設等待離卡事件
		if (this.waitForWriteCardAbsent) {
			// Consumes the skip set after a write, so taking the freshly written card away sends
			// no logout; the absence after that behaves normally again.
			log.debug("write card no process");
			this.waitForWriteCardAbsent = false;
		}
		else {

			// Outside that case a logout is sent only to a connected client; with none connected
			// nothing is sent.
			if (EdgeWebSocketEndpoint.isConnected()) {
				log.debug("web socket client connected");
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
	 * Opening and closing the connection need no setup or teardown here.
	 */
	@Override
	public void onOpen() {

		
	}

	@Override
	public void onClose() {
				
	}

	/**
	 * 如果為寫卡, 則儲存秘鑰值, 且設定等待寫卡事件
	 */
	@Override
	protected void handleMessage(Map<String, Object> message) {

		// Missing keys become the text "null" through String.valueOf, so they fail the check below
		// without an exception.
		String type = String.valueOf(message.get("type"));
		String category = String.valueOf(message.get("category"));
		
		if ("auth".equals(type) && "writeCard".equals(category)) {

			// content is cast unchecked to a map; its secretKey is stored as text, "null" when
			// absent, and kept until the next present card writes it.
			Map<String, Object> content = (Map<String, Object>)message.get("content");
			this.secretKey = String.valueOf(content.get("secretKey"));
			
			// 設定等待寫卡事件
			this.waitForWriteCardPresent = true;
		}

	}


}
