/*
 * Keeps a static registry of environment properties. init creates a FullscreenProperty and a
 * WifiLockProperty for the given activity and stores them under string names, and
 * getPropertyByName looks them up.
 */
package com.adobe.dmp.viewer.bootstrapper.bridge;

import android.app.Activity;
import android.util.Log;

import com.adobe.dmp.viewer.bootstrapper.bridge.environment.FullscreenProperty;
import com.adobe.dmp.viewer.bootstrapper.bridge.environment.WifiLockProperty;

import java.util.HashMap;
import java.util.Map;

public class Environment {
    public static FullscreenProperty fullscreen;
    public static WifiLockProperty wifiLock;
    private static Map<String, EnvironmentProperty> properties = new HashMap<String, EnvironmentProperty>();
    public static final String FULLSCREEN_PROPERTY = "FULLSCREEN_MODE";
    public static final String WIFI_LOCK_PROPERTY = "WIFI_LOCK";
    
    /**
     * Must run before any lookup. Calling it again replaces both entries with new objects bound to
     * the new activity.
     */
    public static void init(Activity mainActivity) {
        Log.d("Environment", "init");
        
        fullscreen = new FullscreenProperty(mainActivity);
        properties.put(FULLSCREEN_PROPERTY, fullscreen);
        
        wifiLock = new WifiLockProperty(mainActivity);
        properties.put(WIFI_LOCK_PROPERTY, wifiLock);
    }
    
    //return the property registered under the given name
    public static EnvironmentProperty getPropertyByName(String propertyName) {
        // An unknown name, or any name before init, returns null after a warning log.
        EnvironmentProperty result = properties.get(propertyName);
        if(result == null) {
            Log.w("Environment", "property " + propertyName + "not found.");
        }
        return result;
    }
}
