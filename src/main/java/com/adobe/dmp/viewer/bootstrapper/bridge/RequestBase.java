package com.adobe.dmp.viewer.bootstrapper.bridge;

/**
 * A request read from the socket. The ordinal of its type is its wire code.
 */
public interface RequestBase {
	/**
	 * Wire codes come from ordinals, in the same slots as ResponseBase.Type. REQUEST_UNKNOWN
	 * stands for any other code and is handled by no case.
	 */
	public static enum Type {
	    REQUEST_ECHO,
	    REQUEST_DEVICE_ID,
	    REQUEST_MARKET_STATUS,
	    REQUEST_PURCHASE_LIST,
	    REQUEST_PURCHASE,
	    REQUEST_CONFIRM_NOTIFICATION,
	    REQUEST_PRODUCTS_INFO,
	    REQUEST_PROPERTY,
	    REQUEST_SEND_TO_BACK,
	    REQUEST_AUTH_TOKEN_CHECK,
	    REQUEST_AUTH_TOKEN_ACK,
	    REQUEST_UNKNOWN;

	    public static Type forOrdinal(int code) {
	        if(code < 0 || code >= REQUEST_UNKNOWN.ordinal()) {
	            return REQUEST_UNKNOWN;
	        }
	        return values()[code];
	    }
	};

	public Type getType();
}
