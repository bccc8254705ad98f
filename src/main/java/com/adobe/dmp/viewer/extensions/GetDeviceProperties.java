package com.adobe.dmp.viewer.extensions;

import android.os.Build;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.json.JSONObject;

/**
 * AIR Native Extension Function that returns back to ActionScript a Json Object 
 * with some device specific properties.
 */

public class GetDeviceProperties implements FREFunction {
	
	/**
	 * Name of this extension methods to be used when calling it from ActionScript
	 */
	public static final String FUNCTION_NAME = "getDeviceProperties";
	
	@Override
	public FREObject call(FREContext actionScriptContext, FREObject[] args) {
		Log.i(BootstrapperContext.TAG, "GetDeviceProperties invoked");
		JSONObject returnJSON = new JSONObject();
		FREObject returnValue = null;
		try {
			// Build values are sent as strings. OS_VERSION is the numeric SDK level, so the JSON
			// holds a number there.
			returnJSON.put("DEVICE_NAME", Build.MODEL); 
			returnJSON.put("MANUFACTURER",Build.MANUFACTURER);
			returnJSON.put("OS_VERSION", Build.VERSION.SDK_INT);
			// Returned as a JSON string for the ActionScript side to parse.
			returnValue = FREObject.newObject(returnJSON.toString());
		} catch (Exception e) {
			Log.e(BootstrapperContext.TAG,"ERROR " + e.getMessage());
		}
		return returnValue;
	}

}
