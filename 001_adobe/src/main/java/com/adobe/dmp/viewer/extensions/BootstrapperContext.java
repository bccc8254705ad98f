package com.adobe.dmp.viewer.extensions;

import android.util.Log;

import com.adobe.dmp.viewer.bootstrapper.ActivityWrapper;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * Class initializing the needed context methods for bootstrapping process
 */
public class BootstrapperContext extends FREContext {
	public static final String TAG = "BootstrapperContext";
	
	// Activity wrapper to wrap the Android classes behaviors
	private ActivityWrapper activityWrapper = null;
	
	/**
	 * Created on first use from the activity current at that moment.
	 */
	protected ActivityWrapper getActivityWrapper() {
		if (activityWrapper == null)
			activityWrapper = new ActivityWrapper(getActivity());
		
		return activityWrapper;
	}

	@Override
	public void dispose() {
		Log.d(TAG,"Disposing context");
		// A wrapper is only there to stop if some call created it.
		if (activityWrapper != null) {
			activityWrapper.stopBillingService();
		}
	}

	@Override
	public Map<String, FREFunction> getFunctions() {
		// Keys are the names ActionScript uses to call each function. A new map and new instances
		// are built on every call.
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();

		// Init classes that are going to be callable from ActionScript code
		functionMap.put(InitWebViewListening.FUNCTION_NAME, new InitWebViewListening());
		functionMap.put(GetDeviceProperties.FUNCTION_NAME, new GetDeviceProperties());
		
		return functionMap;
	}
}
