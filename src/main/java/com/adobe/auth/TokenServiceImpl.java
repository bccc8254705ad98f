/*
 * Records a username and token as a pending credential, both in static fields and in private
 * shared preferences, then asks the socket bridge client, when one is set, to recheck its auth
 * token. Static methods let other code read or clear that pair, and setContext must supply a
 * context before any store or read.
 */
package com.adobe.auth;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.util.Log;

import com.adobe.dmp.viewer.bootstrapper.bridge.SocketBridgeClient;

public class TokenServiceImpl extends ITokenService.Stub {

	public static String TS_USERNAME = "username";
	public static String TS_TOKEN = "token";
	public static String TS_PREFS = "prefsTokens";

	private static Context context = null;

	/**
	 * A context that is already set is replaced only by a Service, so once a service registers,
	 * later non-service contexts are ignored.
	 */
	public static void setContext(Context context) {
		if (TokenServiceImpl.context == null
				|| context instanceof Service)
			TokenServiceImpl.context = context;
	}

	private static SocketBridgeClient bridgeClient = null;

	public static void setBridgeClient(SocketBridgeClient bridgeClient) {
		TokenServiceImpl.bridgeClient = bridgeClient;
	}

	public void setUserInfo(String username, String token)
			throws RemoteException {
		Log.i("TokenServiceImpl", "got " + username);
		storePendingToken(username, token);
		// is there a sbc
		if (bridgeClient != null) {
			bridgeClient.onRequestAuthTokenCheck(null);
		} else {
			Log.w("TokenServiceImpl", "not bridge found");
		}
	}

	public void logout() throws RemoteException {
		Log.i("TokenServiceImpl", "logout");
		// Logout stores empty strings rather than nulls, so getPendingToken still returns a pair,
		// here of two empty strings.
		storePendingToken("", "");
		if (bridgeClient != null) {
			bridgeClient.onRequestAuthTokenCheck(null);
		} else {
			Log.w("TokenServiceImpl", "not bridge found");
		}
	}

	private static String username = null;
	private static String token = null;

	/**
	 * A null argument removes its preference key instead of storing it.
	 */
	private static synchronized void storePendingToken(String username, String token) {
		TokenServiceImpl.username = username;
		TokenServiceImpl.token = token;
		SharedPreferences sp = context.getSharedPreferences(TS_PREFS,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor spEditor = sp.edit();
		if (username != null)
			spEditor.putString(TS_USERNAME, username);
		else
			spEditor.remove(TS_USERNAME);
		if (token != null)
			spEditor.putString(TS_TOKEN, token);
		else
			spEditor.remove(TS_TOKEN);
		spEditor.commit();
	}

	public static synchronized String[] getPendingToken() {
		// When either cached value is null, both are reloaded from preferences, and null is
		// returned if either is still missing.
		if (username != null && token != null) {
			return new String[] { username, token };
		}

		SharedPreferences sp = context.getSharedPreferences(TS_PREFS,
				Context.MODE_PRIVATE);
		username = sp.getString(TS_USERNAME, null);
		token = sp.getString(TS_TOKEN, null);
		if (username != null && token != null) {
			return new String[] { username, token };
		}
		return null;
	}

	public static void clearPendingToken() {
		storePendingToken(null, null);
	}

}
