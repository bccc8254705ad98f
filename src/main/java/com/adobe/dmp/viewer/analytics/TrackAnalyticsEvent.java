/*
 * Native-extension entry point that parses one event from a JSON string and routes it by its eVar1
 * value. The four video event names go to trackVideoEvent along with two extra numeric arguments,
 * and everything else goes to trackEvent. Parsing is lenient, so a missing key only leaves its
 * field unset.
 */
package com.adobe.dmp.viewer.analytics;

import android.util.Log;

import com.adobe.dmp.viewer.extensions.AnalyticsContext;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackAnalyticsEvent implements FREFunction {
	public static final String FUNCTION_NAME = "TrackAnalyticsEvent";
	public static final String TAG = "Analytics";
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		AnalyticsContext aContext = (AnalyticsContext) context;
		OmnitureAnalyticsTracker tracker = aContext.getAnalyticsTracker();
		try {
			FREObject obj = args[0];
			JSONObject object = new JSONObject(obj.getAsString());
			AnalyticsBaseEvent event = extractEvent(object);
		
			// args[1] and args[2] are read only on the video path, so other events need just one
			// argument.
			if(isVideoEvent(event.eVars.get(OmnitureAnalyticsTracker.EVENT_NAME_INDEX))){
				double videoLength =  args[1].getAsDouble();
				double currentPosition = args[2].getAsDouble();
				tracker.trackVideoEvent(event, videoLength, currentPosition);
			} else {
				tracker.trackEvent(event);
			}
				
		} catch (Exception e) {
			// Any exception is only logged. The call always returns null.
			Log.i(TAG, " AnalyticsEvent exception : " + e);
		}
		return null;
	}
	
	/**
	 * An absent key and an empty string are treated alike and leave the field null. For example,
	 * {"eVar1":"Video Paused","eVar26":"Intro"} gives eVars {1=Video Paused, 26=Intro}, isContent
	 * false and every other field null.
	 */
	private AnalyticsBaseEvent extractEvent (JSONObject object){
		
		AnalyticsBaseEvent event = new AnalyticsBaseEvent();
		String tmp = "";
		//isContent
		 try {
			event.isContent = object.getBoolean(AnalyticsBaseEvent.isContentString);
		} catch (JSONException e1) {
			// This default is required because trackEvent unboxes isContent.
			event.isContent = false;
		}
		
		//pageName
		tmp = getValue(object, AnalyticsBaseEvent.pageNameString);
		if(tmp.length() > 0) {event.pageName = tmp;}	
		//pageURL
		tmp = getValue(object, AnalyticsBaseEvent.pageURLString);
		if(tmp.length() > 0) {event.pageURL = tmp;}
		
		//products
		tmp = getValue(object, AnalyticsBaseEvent.productsString);
		if(tmp.length() > 0) {event.products = tmp;}
		
		//events
		tmp = getValue(object, AnalyticsBaseEvent.eventsString);
		if(tmp.length() > 0) {event.events = tmp;}
			
		//eVars
		Integer i = null;
		for(i = 1; i <= OmnitureAnalyticsTracker.MAX_EVAR_NUMBER; i++){
			tmp = getValue(object, "eVar" + i);
			if(tmp.length() > 0) {event.eVars.put(i, tmp);}
		}
		
		Log.i(TAG, "AnalyticsEvent: " + event.toString());
		return event;
	}
	
	/**
	 * Turns a missing or unreadable key into an empty string, which callers take to mean not set.
	 */
	private String getValue(JSONObject object, String name){
		try {
			return object.getString(name);
		} catch (JSONException e) {
			return "";
		}
	}
	
	/**
	 * Must list the same four names that trackVideoEvent compares against, so that every video
	 * event reaches a matching media call.
	 */
	private boolean isVideoEvent(String eventID){
		if ( eventID == null ) {
			// an event with no eVar1 is not a video event
			return false;
		} else if ( eventID.equals("Video Started")) {
			return true;
		} else if( eventID.equals("Video Stopped") ) {
			return true;
		} else if ( eventID.equals("Video Resumed") ) {
			return true;		
		} else if ( eventID.equals("Video Paused") ) {
			return true;		
		}
		return false;
	}	
}
