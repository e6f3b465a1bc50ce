package com.drarenor.gateway.websocket;

import com.drarenor.gateway.websocket.eventhandler.WebSocketEventHandler;

import java.io.IOException;

import jakarta.websocket.OnClose;
import jakarta.websocket.OnMessage;
import jakarta.websocket.OnOpen;
import jakarta.websocket.Session;
import jakarta.websocket.server.ServerEndpoint;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@ServerEndpoint("/edge")
@Component
/**
 * 1. Websocket Server，only one connection at a time.
 * 2. 將onOpen、onClose、onMsg三個等WebSocket Server跟Client互動的事件事件，轉遞給WebSocketEventHandler物件處理。
 * 	  以此原則將商業邏輯置於WebSocketEventHandler物件中保持不變，方便Edge裝置對不同硬體型態依據介面存有不同的實作物件。
 */
public class EdgeWebSocketEndpoint {
	
	private static Log log = LogFactory.getLog(EdgeWebSocketEndpoint.class);
	
	/**
	 * Static so container-created endpoint instances and static callers share one session; a
	 * second client's onOpen overwrites it, and only the close of that same session clears it.
	 */
	private static Session session;
	/**
	 * Static because the container, not Spring, creates endpoint instances; set once by
	 * EdgeServiceConfig at startup.
	 */
	private static WebSocketEventHandler eventHandler;
	
	public static void setWebSocketEventHandler(WebSocketEventHandler eventHandler) {
		EdgeWebSocketEndpoint.eventHandler = eventHandler;
	}
	
	@OnOpen
    public void onOpen(Session session) throws Exception {
		log.debug("websocket client conected, Session id=" + session.getId());
		EdgeWebSocketEndpoint.session = session;
		eventHandler.onOpen(); //交由handled處理。
    }
	
	@OnClose
    public void onClose(Session session) {
		log.debug("websocket client closed");
		// Clears the shared session only if it is the one being closed.
		if (EdgeWebSocketEndpoint.session == session) {
			EdgeWebSocketEndpoint.session = null;
		}
		eventHandler.onClose(); //交由handled處理。
    }
	
	@OnMessage
    public void onMsg(String message) throws Exception {
		log.debug("websocket client send message, message=" + message);
		eventHandler.onReceiveMessage(message); //交由handled處理。
    }
	
	/**
	 * <h1> 是否有連上WebSocket Client端。
	 * @return boolean
	 */
	public static boolean isConnected() {
		return (session != null) ? true : false;
	}
	
	/**
	 * <h1> 送訊息給WebSocket Client端。
	 * @param message
	 * @throws IOException 
	 */
	public static void sendMessage(String message) throws IOException {
		// Throws NullPointerException when no client is connected; check isConnected first.
		session.getBasicRemote().sendText(message);
	}
}
