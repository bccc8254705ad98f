// Working replacement for the analytics library's ADMS_Measurement (the maker's, not served),
// written from its callers. It keeps the variables set on it, builds one hit from them on each
// track or trackLink, and keeps the hits in order as the offline queue the host can read; with
// debug logging on it also logs each hit. Nothing is sent anywhere.
package com.adobe.adms.measurement;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ADMS_Measurement {
    private static final String TAG = "ADMS_Measurement";
    private static ADMS_Measurement sharedInstance;

    /** The app's preferences, which ADMS_Churn reads and writes. */
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor editor;

    Context context;
    private String account;
    private String trackingServer;
    private String charSet;
    private String currencyCode;
    private boolean ssl;
    private String channel;
    private boolean debugLogging;
    private boolean offlineTrackingEnabled;
    private String products;
    private String appState;
    private String events;
    private final Map<Integer, String> evars = new Hashtable<Integer, String>();
    private final Map<Integer, String> props = new Hashtable<Integer, String>();
    private ADMS_Churn churn;
    private final List<Map<String, String>> offlineHits = new ArrayList<Map<String, String>>();

    private ADMS_Measurement() {
    }

    /** The one instance, now working for this activity. */
    public static ADMS_Measurement sharedInstance(Activity activity) {
        if (sharedInstance == null) {
            sharedInstance = new ADMS_Measurement();
        }
        sharedInstance.context = activity;
        prefs = activity.getSharedPreferences("ADMS", Context.MODE_PRIVATE);
        editor = prefs.edit();
        return sharedInstance;
    }

    /** The one instance, or null before an activity has asked for it. */
    public static ADMS_Measurement sharedInstance() {
        return sharedInstance;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public void configureMeasurement(String account, String trackingServer) {
        this.account = account;
        this.trackingServer = trackingServer;
    }

    public void setCharSet(String charSet) {
        this.charSet = charSet;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setSSL(boolean ssl) {
        this.ssl = ssl;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setDebugLogging(boolean debugLogging) {
        this.debugLogging = debugLogging;
    }

    public void setOfflineTrackingEnabled(boolean offlineTrackingEnabled) {
        this.offlineTrackingEnabled = offlineTrackingEnabled;
    }

    public void setEvar(int index, String value) {
        put(evars, index, value);
    }

    public void setProp(int index, String value) {
        put(props, index, value);
    }

    private static void put(Map<Integer, String> variables, int index, String value) {
        if (value == null) {
            variables.remove(index);
        } else {
            variables.put(index, value);
        }
    }

    public void setProducts(String products) {
        this.products = products;
    }

    public void setAppState(String appState) {
        this.appState = appState;
    }

    public void setEvents(String events) {
        this.events = events;
    }

    /** Starts the lifecycle session. */
    public void startActivity(Activity activity) {
        if (churn == null) {
            churn = new ADMS_Churn(this);
        }
        churn.startActivity(activity);
    }

    /** Ends the lifecycle session. */
    public void stopActivity() {
        if (churn != null) {
            churn.stopActivity(context);
        }
    }

    /** The hits tracked so far, oldest first. */
    public List<Map<String, String>> getOfflineHits() {
        return offlineHits;
    }

    /** A page view. */
    public void track() {
        trackLink(null, null, null, null, null);
    }

    /**
     * A link hit. Context data goes in under "c." plus its key; the variables (eVarN, propN,
     * events) stand for the current ones in this hit alone.
     */
    public void trackLink(String linkURL, String linkType, String linkName,
            Hashtable<String, Object> contextData, Hashtable<String, Object> variables) {
        Map<String, String> hit = new LinkedHashMap<String, String>();
        putValue(hit, "account", account);
        putValue(hit, "trackingServer", (ssl ? "https://" : "http://") + trackingServer);
        putValue(hit, "channel", channel);
        putValue(hit, "pageName", appState);
        putValue(hit, "events", events);
        putValue(hit, "products", products);
        for (int i = 1; i <= 75; i++) {
            putValue(hit, "eVar" + i, evars.get(i));
            putValue(hit, "prop" + i, props.get(i));
        }
        putValue(hit, "linkURL", linkURL);
        putValue(hit, "linkType", linkType);
        putValue(hit, "linkName", linkName);
        if (variables != null) {
            for (Map.Entry<String, Object> variable : variables.entrySet()) {
                putValue(hit, variable.getKey(), String.valueOf(variable.getValue()));
            }
        }
        if (contextData != null) {
            for (Map.Entry<String, Object> data : contextData.entrySet()) {
                putValue(hit, "c." + data.getKey(), String.valueOf(data.getValue()));
            }
        }
        offlineHits.add(hit);
        if (debugLogging) {
            Log.d(TAG, "hit " + hit);
        }
    }

    // Empty values are not sent.
    private static void putValue(Map<String, String> hit, String key, String value) {
        if (value != null && value.length() > 0) {
            hit.put(key, value);
        }
    }
}
