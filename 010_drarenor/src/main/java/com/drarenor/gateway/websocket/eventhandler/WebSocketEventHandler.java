package com.drarenor.gateway.websocket.eventhandler;

/**
 * <h1> EdgeWebSocketEndpoint物件遇到WebSocket Client和Server的互動事件時，要呼叫的handled Interface。
 * 1. EdgeService會implements WebSocketEventHandler Interface，對應不同的Edge裝置類別，會進行其商業邏輯的實作。
 * 2. 將onOpen、onClose、onMsg三個與WebSocket Server跟Client互動的事件，轉遞给WebSocketEventHandler物件來處理。
 * 3. 以此原則將商業邏輯置於WebSocketEventHandler物件中保持不變，方便Edge裝置對不同硬體型態依據介面存有不同的實作物件。
 */
public interface WebSocketEventHandler {
	
	/*WebSocketSession剛建立連接，要做的事情，
	 *例如刷卡、顯示圖形介面或emit至圖形介面*/
	public void onOpen();

	/*WebSocketSession關閉連接，要做的事情，
	 *例如刷卡、顯示圖形介面或emit至圖形介面*/
	public void onClose();
	
	/*收到WebSocket Client端送來的訊息時，要做的事情，
	 *例如刷卡、顯示圖形介面或emit至圖形介面*/
	public void onReceiveMessage(String message);
}
