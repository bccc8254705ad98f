/*
 * Carries the tracker configuration that InitAnalyticsLibrary fills from a JSON object and
 * OmnitureAnalyticsTracker.init applies. Each public field has a String constant that is both its
 * JSON key and its label in toString, so renaming a key means changing only that constant. Every
 * field starts null and stays null if parsing stops before reaching it.
 */
package com.adobe.dmp.viewer.analytics;

public class AnalyticsSettings {
	
	public String account;
	public String charSet;	        	// e.g. UTF-8
	public String currencyCode;  		// e.g. USD
	public String trackingServer;
	public String channel;
	public String movieID;
	public String applicationVersion;
	public String segmentID;
	public String codeBaseVersion;
	public String viewerType;
	
	/**
	 * These are boxed Booleans, so a flag the parser never reached is null rather than false.
	 */
	public Boolean isTrackingServiceEnabled;
	public Boolean isOptInDialogEnabled;
	public Boolean isDebugTrackingEnabled;
	public Boolean isSSLEnabled;
	public Boolean trackClickMap;
	public Boolean trackLocal;

	
	/**
	 * These strings must match the property names in the incoming JSON, because extractSettings
	 * reads each one by getString or getBoolean.
	 */
	public static final String accountString = "account";
	public static final String charSetString = "charSet";       // e.g. UTF-8
	public static final String currencyCodeString = "currencyCode"; // e.g. USD
	public static final String trackingServerString = "trackingServer";
	public static final String channelString = "channel";
	public static final String movieIDString = "movieID";
	public static final String applicationVersionString = "applicationVersion";
	public static final String segmentIDString = "segmentID";
	public static final String codeBaseVersionString = "codeBaseVersion";
	public static final String viewerTypeString = "viewerType";
	public static final String isTrackingServiceEnabledString = "isTrackingServiceEnabled";
	public static final String isOptInDialogEnabledString = "isOptInDialogEnabled";
	public static final String isDebugTrackingEnabledString = "isDebugTrackingEnabled";
	public static final String isSSLEnabledString = "isSSLEnabled";
	public static final String trackClickMapString = "trackClickMap";
	public static final String trackLocalString = "trackLocal";
	

	
	@Override
	public String toString(){
		String str = "{";
		str += " AnalyticsSettings: ";
		str += "(" + accountString + ","+ account + ")" + ", ";
		str += "(" + charSetString + ","+ charSet + ")" + ", ";
		str += "(" + currencyCodeString + ","+ currencyCode + ")" + ", ";
		str += "(" + trackingServerString + ","+ trackingServer + ")" + ", ";
		str += "(" + channelString + ","+ channel + ")" + ", ";
		str += "(" + movieIDString + ","+ movieID + ")" + ", ";
		str += "(" + applicationVersionString + ","+ applicationVersion + ")" + ", ";
		str += "(" + segmentIDString + ","+ segmentID + ")" + ", ";
		str += "(" + codeBaseVersionString + ","+ codeBaseVersion + ")" + ", ";
		str += "(" + viewerTypeString + ","+ viewerType + ")" + ", ";		
		str += "(" + isTrackingServiceEnabledString + ","+ isTrackingServiceEnabled + ")" + ", ";
		str += "(" + isOptInDialogEnabledString + ","+ isOptInDialogEnabled + ")" + ", ";
		str += "(" + isDebugTrackingEnabledString + ","+ isDebugTrackingEnabled + ")" + ", ";
		str += "(" + isSSLEnabledString + ","+ isSSLEnabled + ")" + ", ";
		str += "(" + trackClickMapString + ","+ trackClickMap + ")" + ", ";
		str += "(" + trackLocalString + ","+ trackLocal + ")" + " ";
		str += "} ";
		return str;
	}
}
