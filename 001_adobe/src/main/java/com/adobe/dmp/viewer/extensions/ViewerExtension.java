package com.adobe.dmp.viewer.extensions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * AIR Native Extension definition class, implementing {@link FREExtension} interface.
 */
public class ViewerExtension implements FREExtension {

	public static final String TAG = "ViewerExtension";

	@Override
	public FREContext createContext(String arg) {
		// arg is only logged. Every call returns a new context with its own wrapper.
		Log.d(TAG,"Create extension context arg: " + arg);
		return new BootstrapperContext();
	}
	
	@Override
	public void dispose() {
		
	}
	
	@Override
	public void initialize() {}
}
