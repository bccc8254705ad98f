/*
 * An ActionScript-callable function that asks the context's activity wrapper to start web view
 * listening and hands the boolean result back to ActionScript.
 */
package com.adobe.dmp.viewer.extensions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class InitWebViewListening implements FREFunction {
	public static final String FUNCTION_NAME = "initWebViewListening";

	@Override
	public FREObject call(FREContext actionScriptContext, FREObject[] args) {
		Log.i(BootstrapperContext.TAG,"InitWebViewListening invoked");
		// The context must be a BootstrapperContext, otherwise the cast throws ClassCastException.
		BootstrapperContext bootContext = (BootstrapperContext) actionScriptContext;
		FREObject returnValue = null;
		try {
			boolean success = bootContext.getActivityWrapper().initWebViewListening();
			returnValue = FREObject.newObject(success);
		} catch (FREWrongThreadException e) {
			Log.e(BootstrapperContext.TAG,"ERROR " + e.getMessage());
		}
		return returnValue;
	}

}
