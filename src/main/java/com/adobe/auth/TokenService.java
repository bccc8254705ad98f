package com.adobe.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands a TokenServiceImpl to the app that signs the user in, and gives it this service as the
 * context for the pending token.
 */
public class TokenService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		TokenServiceImpl.setContext(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new TokenServiceImpl();
	}
}
