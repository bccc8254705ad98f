/*
 * Callbacks through which SocketBridge reports its lifecycle, its errors and each decoded peer
 * request, all invoked from the bridge's handler thread.
 */
package com.adobe.dmp.viewer.bootstrapper.bridge;

import java.util.Set;

public interface SocketBridgeClient
{
	void onBridgeReady(SocketBridge bridge);
	/**
	 * serverParams holds the listening port and the token the peer must send as its first int.
	 */
	void onServerReady(SocketBridge bridge, SocketBridge.ServerParams serverParams);
	void onBridgeError(SocketBridge bridge, String reason, SocketBridge.ErrorReason errorReason);
	
	void onRequestPurchase(SocketBridge bridge, String itemId, String metadata);
	void onRequestPurchaseList(SocketBridge bridge, boolean isComplete);
	void onRequestDeviceId(SocketBridge bridge);
	void onRequestMarketStatus(SocketBridge bridge);
	void onRequestConfirmNotification(SocketBridge bridge, String notifId);
	void onRequestProductsInfo(SocketBridge bridge, Set<String> itemIds);
	/**
	 * value was read from the stream only when the operation was a set.
	 */
	void onRequestPropertySet(SocketBridge bridge, String name, String value);
	void onRequestPropertyGet(SocketBridge bridge, String name);
	void onRequestSendToBack(SocketBridge bridge);
	void onRequestAuthTokenCheck(SocketBridge bridge);
	void onRequestAuthTokenACK(SocketBridge bridge);
	
	void onRequestEcho(SocketBridge bridge, String message);
}
