/*
 * Wraps the Adobe measurement and media-measurement libraries. init configures both from
 * AnalyticsSettings, trackEvent sends a content hit or a link hit, and trackVideoEvent drives the
 * media tracker's open, play, stop and close calls. Each event first blanks the per-event
 * variables, then copies its own values onto the shared tracker. The trackers and the activity are
 * static, so all instances share them, and mTracker stays null until init runs.
 */
package com.adobe.dmp.viewer.analytics;

import android.app.Activity;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.adobe.adms.mediameasurement.ADMS_MediaMeasurement;

import java.util.Hashtable;

public class OmnitureAnalyticsTracker {
	
	public static final String TAG	= "Analytics";
	
	private static ADMS_Measurement mTracker;
	private static ADMS_MediaMeasurement mMediaTracker;
	private static Activity mActivity;
	
	
	/**
	 * Each of these slot indices is written to both the eVar and the prop of that number in init.
	 * isPersistedData keeps them from being cleared or overwritten by events.
	 */
	private static final int APP_VERSION_INDEX = 2;
	private static final int SEGMENT_ID_INDEX = 18;
	private static final int CODEBASE_VERSION_INDEX = 30;
	private static final int VIEWER_TYPE_INDEX = 33;
	
	
	public static final int EVENT_NAME_INDEX = 1;
	public static final int VIDEO_NAME_INDEX = 26;
	/**
	 * Inclusive upper bound for every slot loop here and in the event classes.
	 */
	public static final int MAX_EVAR_NUMBER = 75;
	
	public static final String DEFAULT_PLAYER_NAME = "Android Native Player";
	public static final String DEFAULT_VIDEO_PAGE_NAME = "Video Segment";
	
	/**
	 * Each construction replaces the shared static activity that init uses.
	 */
	public OmnitureAnalyticsTracker(Activity act){
		mActivity = act;
	}
	
	public void init(AnalyticsSettings settings){

		mTracker = ADMS_Measurement.sharedInstance(mActivity);
		initMediaTracker();
		
		mTracker.configureMeasurement(settings.account, settings.trackingServer);
		mTracker.setCharSet(settings.charSet);
		mTracker.setCurrencyCode(settings.currencyCode);
		mTracker.setSSL(settings.isSSLEnabled);
		mTracker.setChannel(settings.movieID);
		mTracker.setDebugLogging(settings.isDebugTrackingEnabled);
		mTracker.setOfflineTrackingEnabled(true);
		
		mTracker.setEvar(APP_VERSION_INDEX, settings.applicationVersion);
		mTracker.setProp(APP_VERSION_INDEX, settings.applicationVersion);
		
		mTracker.setEvar(SEGMENT_ID_INDEX, settings.segmentID);
		mTracker.setProp(SEGMENT_ID_INDEX, settings.segmentID);
		
		mTracker.setEvar(CODEBASE_VERSION_INDEX, settings.codeBaseVersion);
		mTracker.setProp(CODEBASE_VERSION_INDEX, settings.codeBaseVersion);
		
		mTracker.setEvar(VIEWER_TYPE_INDEX, settings.viewerType);
		mTracker.setProp(VIEWER_TYPE_INDEX, settings.viewerType);
		// Starts the session after the persistent slots are set; dispose makes the matching
		// stopActivity call.
		mTracker.startActivity(mActivity);

		
	}
	private void initMediaTracker(){
		mMediaTracker = ADMS_MediaMeasurement.sharedInstance();
		Hashtable<String, Object> contextDataMapping = new Hashtable<String, Object>();
		// Maps media context-data keys onto report variables; a comma-separated value such as the
		// one for a.media.name fills more than one variable.
		contextDataMapping.put("a.media.name", "eVar8,prop8");
		contextDataMapping.put("a.media.segment", "eVar28");
		contextDataMapping.put("a.contentType", "eVar9");
		contextDataMapping.put("a.media.timePlayed", "event37");
		contextDataMapping.put("a.media.view", "event38");
		contextDataMapping.put("a.media.segmentView", "event36");
		contextDataMapping.put("a.media.complete", "event39");

		mMediaTracker.trackMilestones = "25,50,75";
		mMediaTracker.segmentByMilestones = true;
		mMediaTracker.contextDataMapping = contextDataMapping;
		mMediaTracker.trackVars = getAllVarsList();
        
	}
	
	/**
	 * Produces events followed by each eVar/prop pair, for example
	 * "events,eVar1,prop1,eVar2,prop2" and on to "eVar75,prop75", which is 151 names in all.
	 */
	private String getAllVarsList(){
		String vars = "events";
		for(int i = 1; i <= MAX_EVAR_NUMBER; i++){
			vars += ",eVar" + i + ",prop" + i;
		}		
		return vars;
	}
	
	/**
	 * isContent is unboxed here, so it must not be null; TrackAnalyticsEvent defaults it to false.
	 * A false value sends a link hit named by pageName instead of a content hit.
	 */
	public void trackEvent(AnalyticsBaseEvent event){
		
		clearForNextEvent();
		setBaseEvent(event);

		if(event.isContent){
			mTracker.track();
			
		} else {
			mTracker.trackLink(null, "o", event.pageName, null, null);

		}
		
	}
	
	/**
	 * Expects eVar1 to be present, which the caller confirms with isVideoEvent; eVar26 names the
	 * media item in every media call.
	 */
	public void trackVideoEvent(AnalyticsBaseEvent event, double videoLength, double currentPosition){

		clearForNextEvent();
		setBaseEvent(event);
		//Video Started
		if(event.eVars.get(EVENT_NAME_INDEX).equals("Video Started")){

			mMediaTracker.open(event.eVars.get(VIDEO_NAME_INDEX), videoLength, DEFAULT_PLAYER_NAME);
			mMediaTracker.play(event.eVars.get(VIDEO_NAME_INDEX), currentPosition);
		}
		//Video Stopped
		else if(event.eVars.get(EVENT_NAME_INDEX).equals("Video Stopped")){
			mMediaTracker.stop(event.eVars.get(VIDEO_NAME_INDEX), currentPosition);
			mMediaTracker.close(event.eVars.get(VIDEO_NAME_INDEX));
			
		}
		//Video Resumed
		else if(event.eVars.get(EVENT_NAME_INDEX).equals("Video Resumed")){
			mTracker.setAppState(DEFAULT_VIDEO_PAGE_NAME);
			mMediaTracker.play(event.eVars.get(VIDEO_NAME_INDEX), currentPosition);
		}

		//Video Paused
		else if(event.eVars.get(EVENT_NAME_INDEX).equals("Video Paused")){
			mTracker.setAppState(DEFAULT_VIDEO_PAGE_NAME);
			mMediaTracker.stop(event.eVars.get(VIDEO_NAME_INDEX), currentPosition);
		}
		// Runs after every branch, so the app state always ends as DEFAULT_VIDEO_PAGE_NAME and
		// replaces any pageName that setBaseEvent applied.
		mTracker.setAppState(DEFAULT_VIDEO_PAGE_NAME);		
	}
	
	/**
	 * Resets EVar values for next event except for static vars:
         *      AppVersion, Segment ID, CodeBase, ViewerType
	 */
	private void clearForNextEvent(){
		
		// Blanks per-event values so nothing from the previous event is sent with the next one.
		mTracker.setProducts("");
		mTracker.setAppState("");
		mTracker.setEvents("");
		
		for(int i = 1; i <= MAX_EVAR_NUMBER; i++){	
			if(!isPersistedData(i)){
			mTracker.setEvar(i, "");	
			mTracker.setProp(i, "");
			}
		}
			
	}
	
	private void setBaseEvent(AnalyticsBaseEvent event){
		
		if(event.products != null){
			mTracker.setProducts(event.products);
		}
		if(event.pageName != null){
			mTracker.setAppState(event.pageName);
		}
		// Set unconditionally, unlike products and pageName, so a null events field is passed
		// through as is.
		mTracker.setEvents(event.events);

		Integer i = null;
		for(i = 1; i <= MAX_EVAR_NUMBER; i++){
			// Skipping persistent slots means an event carrying eVar2, eVar18, eVar30 or eVar33
			// cannot override the values set in init.
			if(!isPersistedData(i)){
			if(event.eVars.containsKey(i)){
				mTracker.setEvar(i, event.eVars.get(i));
				mTracker.setProp(i, event.eVars.get(i));
			}
			}
		}
	}
	
	
	private boolean isPersistedData(int i){
		boolean persist = false;
		switch(i){
		case APP_VERSION_INDEX:
			persist = true;
			break;
		case SEGMENT_ID_INDEX:
			persist = true;
			break;
		case CODEBASE_VERSION_INDEX:
			persist = true;
			break;
		case VIEWER_TYPE_INDEX:
			persist = true;
			break;
		default:
			persist = false;
		}
		return persist;
	}
	
		
	public void dispose(){
		mTracker.stopActivity();
	}
}
