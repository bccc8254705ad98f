/*
 * Holds one analytics event as parsed from JSON by TrackAnalyticsEvent and sent by
 * OmnitureAnalyticsTracker, with custom variables stored by slot number. Its string constants
 * serve as the JSON keys the parser reads and as the labels toString prints.
 */
package com.adobe.dmp.viewer.analytics;

import java.util.Hashtable;

public class AnalyticsBaseEvent {
	
	public String pageName;
	public String pageURL;
	public String products;
	public String events;
	/**
	 * Keys are slot numbers, and both the tracker and toString read only 1 through
	 * MAX_EVAR_NUMBER.
	 */
	public Hashtable<Integer, String> eVars = new Hashtable<Integer, String>();
	
	public Boolean isContent;
	
	public static final String isContentString = "isContent";
	public static final String pageNameString = "pageName";
	public static final String pageURLString = "pageURL";
	public static final String productsString = "products";
	public static final String eventsString = "events";
	public static final String customVarsString = "customVars";
	
	@Override
	public String toString(){
		String str = "{";
		str += isContentString + " : " + isContent.toString() + ", ";
		str += pageNameString + " : " + pageName + ", ";
		str += pageURLString + " : " + pageURL + ", ";
		str += productsString + " : " + products + ", ";
		str += eventsString + " : " + events + ", ";
		str += customVarsString + " : " + " ";
		
		Integer i = null;
		// Slots are visited in ascending order, so the output ends like "eVar1 : Home, eVar26 :
		// Intro }".
		for(i = 1; i <= OmnitureAnalyticsTracker.MAX_EVAR_NUMBER; i++){		
			if(eVars.containsKey(i)){
				str += ", eVar" + i + " : " + eVars.get(i);
			}
		}
		str += " }";
		return str;
	}

}
