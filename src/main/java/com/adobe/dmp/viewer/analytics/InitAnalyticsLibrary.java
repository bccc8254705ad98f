/*
 * Native-extension entry point that receives the tracker settings as a JSON string from the AIR
 * runtime, parses them into AnalyticsSettings and hands them to the context's
 * OmnitureAnalyticsTracker. It must run before any event is tracked, because init creates the
 * measurement instance that the tracker's other methods use. Failures in both stages are written
 * to the log under the Analytics tag rather than reported to the caller.
 */
package com.adobe.dmp.viewer.analytics;

import android.util.Log;

import com.adobe.dmp.viewer.extensions.AnalyticsContext;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.json.JSONException;
import org.json.JSONObject;

public class InitAnalyticsLibrary implements FREFunction  {
	public static final String FUNCTION_NAME = "InitAnalyticsLibrary";
	public static final String TAG = "Analytics";
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		FREObject result = null;
		// The cast assumes this function is registered on an AnalyticsContext. Any other context
		// makes this line throw, and it sits outside the try block.
		AnalyticsContext aContext = (AnalyticsContext) context;
		OmnitureAnalyticsTracker tracker = aContext.getAnalyticsTracker();
		// Any exception here, including a missing args[0] or unparsable JSON, is only logged.
		// The call returns null either way.
		try {
			FREObject obj = args[0];
			JSONObject object = new JSONObject(obj.getAsString());
			AnalyticsSettings settings = extractSettings(object);
			tracker.init(settings);
		} catch (Exception e) {
			Log.i(TAG, " InitAnalyticsLibrary exception : " + e);
		}
		return result;
	}
	
	/**
	 * Reads sixteen keys in a fixed order. The first missing or mistyped key throws and leaves
	 * that field and every later one null, yet the partly filled object is still returned and
	 * passed to init.
	 */
	private AnalyticsSettings extractSettings (JSONObject object){
		Log.i(TAG, "Extracting Analytics Settings");
		AnalyticsSettings settings = new AnalyticsSettings();
		try {
			settings.account = object.getString(AnalyticsSettings.accountString);
			settings.charSet = object.getString(AnalyticsSettings.charSetString);
			settings.currencyCode = object.getString(AnalyticsSettings.currencyCodeString);
			settings.trackingServer = object.getString(AnalyticsSettings.trackingServerString);
			settings.channel = object.getString(AnalyticsSettings.channelString);
			settings.movieID = object.getString(AnalyticsSettings.movieIDString);
			settings.applicationVersion = object.getString(AnalyticsSettings.applicationVersionString);
			settings.segmentID = object.getString(AnalyticsSettings.segmentIDString);
			settings.codeBaseVersion = object.getString(AnalyticsSettings.codeBaseVersionString);
			settings.viewerType = object.getString(AnalyticsSettings.viewerTypeString);
			settings.isTrackingServiceEnabled = object.getBoolean(AnalyticsSettings.isTrackingServiceEnabledString);
			settings.isOptInDialogEnabled = object.getBoolean(AnalyticsSettings.isOptInDialogEnabledString);
			settings.isSSLEnabled = object.getBoolean(AnalyticsSettings.isSSLEnabledString);
			settings.isDebugTrackingEnabled = object.getBoolean(AnalyticsSettings.isDebugTrackingEnabledString);
			settings.trackClickMap = object.getBoolean(AnalyticsSettings.trackClickMapString);
			settings.trackLocal = object.getBoolean(AnalyticsSettings.trackLocalString);
			// Logged only when all keys parsed, since a JSONException jumps past this line.
			Log.i(TAG, settings.toString());
		} catch (JSONException e) {
			Log.i(TAG, "JSONException - Could not build AnalyticsSettings : " + e);
		}
		return settings;
	}
	
}
