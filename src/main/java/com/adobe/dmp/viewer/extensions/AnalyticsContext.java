package com.adobe.dmp.viewer.extensions;

import com.adobe.dmp.viewer.analytics.InitAnalyticsLibrary;
import com.adobe.dmp.viewer.analytics.OmnitureAnalyticsTracker;
import com.adobe.dmp.viewer.analytics.TrackAnalyticsEvent;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * AnalyticsContext is the extension context for managing the analytics usage.
 */
public class AnalyticsContext extends FREContext {

    // #################################################
    // VARIABLES
    // #################################################

    public final static String TAG = "AnalyticsContext";
    /**
     * Null until a function first asks for the tracker.
     */
    private OmnitureAnalyticsTracker analyticsTracker = null;

    // #################################################
    // CLASS CONSTRUCTOR AND METHODS
    // #################################################

    /**
     * Constructor.
     */
    public AnalyticsContext() {
    }

    /**
     * Method to be used by functions to get the analytics tracker, created on first use.
     *
     * @return tracker.
     */
    public OmnitureAnalyticsTracker getAnalyticsTracker() {
        // Created on first request with this context's activity. Later calls return the same
        // instance.
        if (analyticsTracker == null)
            analyticsTracker = new OmnitureAnalyticsTracker(this.getActivity());
        return analyticsTracker;
    }

    /**
     * The Flex wrapper will call the dispose method when the application is destroyed.
     */
    @Override
    public void dispose() {
        // If no function ever requested the tracker, there is nothing to release, and none is
        // created here.
        if(analyticsTracker != null)
            analyticsTracker.dispose();
    }

    /**
     * Maps the functions names to the classes that implement a FREFuction generic class.
     *
     * @see com.adobe.fre.FREFunction
     * @return Map with the FREFunctions and Names
     */
    @Override
    public Map<String, FREFunction> getFunctions() {
        // The keys are the names the ActionScript side calls. A new map and new function objects
        // are built on every call.
        Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
        functionMap.put("InitAnalyticsLibrary", new InitAnalyticsLibrary());
        functionMap.put("TrackAnalyticsEvent", new TrackAnalyticsEvent());
        return functionMap;
    }
}
