/*
 * Holds or releases a full-mode Wi-Fi lock depending on whether the value passed to set is "true".
 * get() always returns null.
 */
package com.adobe.dmp.viewer.bootstrapper.bridge.environment;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.adobe.dmp.viewer.bootstrapper.bridge.EnvironmentProperty;

public class WifiLockProperty extends EnvironmentProperty {

	private static final String TAG = "WifiLockProperty";
	private WifiManager.WifiLock wifiLock;

	public WifiLockProperty(Activity activity){
		this.wifiLock = this.createLock(activity);
	}
	
	@Override
	public Boolean set(String value) {
		// value must not be null. Any string other than "true" releases the lock.
		if(value.equals("true")){
			this.acquireLock();
		} else {
			this.releaseLock();
		}
		return true;
	}

	@Override
	public Object get() {
		return null;
	}

	
	private WifiManager.WifiLock createLock(Context context){
		WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		// With no WifiManager the lock stays null, and acquire and release then do nothing.
		WifiManager.WifiLock lock = (manager == null)? null: manager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
		if(lock != null)
			lock.setReferenceCounted(false);
		return lock;
	}
	
	private void acquireLock(){
		Log.d(TAG, "acquire lock "+(this.wifiLock != null));
		if(this.wifiLock != null)
			this.wifiLock.acquire();
	}
	
	private void releaseLock(){
		if(this.wifiLock != null)
			this.wifiLock.release();
	}
}
