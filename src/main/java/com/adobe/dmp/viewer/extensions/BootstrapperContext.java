package com.adobe.dmp.viewer.extensions;

import android.util.Log;

import com.adobe.dmp.viewer.bootstrapper.ActivityWrapper;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * BootstrapperContext is the extension context for managing the Boostrapper usage.
 */
public class BootstrapperContext extends FREContext {

    // #################################################
    // VARIABLES
    // #################################################

    public final static String TAG = "BootstrapperContext";
    /**
     * Null until a function first asks for the wrapper.
     */
    private ActivityWrapper activityWrapper = null;

    // #################################################
    // CLASS CONSTRUCTOR AND METHODS
    // #################################################

    /**
     * Constructor.
     */
    public BootstrapperContext() {
    }

    /**
     * Protected method to be used by functions to get the activity wrapper, created on first use.
     *
     * @return wrapper.
     */
    protected ActivityWrapper getActivityWrapper() {
        // Created on first request with this context's activity. Later calls return the same
        // instance.
        if (activityWrapper == null)
            activityWrapper = new ActivityWrapper(this.getActivity());
        return activityWrapper;
    }

    /**
     * The Flex wrapper will call the dispose method when the application is destroyed.
     */
    @Override
    public void dispose() {
        // Only an existing wrapper is touched, so disposing never creates one just to stop
        // billing.
        Log.d(TAG, "Disposing context");
        // Stop the wrapper's billing service
        if(activityWrapper != null)
            activityWrapper.stopBillingService();
    }

    /**
     * Maps the functions names to the classes that implement a FREFuction generic class.
     *
     * @see com.adobe.fre.FREFunction
     * @return Map with the FREFunctions and Names
     */
    @Override
    public Map<String, FREFunction> getFunctions() {
        // The keys must match the names used from ActionScript. Two are literals, and two come
        // from the functions' FUNCTION_NAME constants.
        Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
        functionMap.put("initWebViewListening", new InitWebViewListening());
        functionMap.put("getDeviceProperties", new GetDeviceProperties());
        functionMap.put(ClearWebView.FUNCTION_NAME, new ClearWebView());
        functionMap.put(StartVideo.FUNCTION_NAME, new StartVideo());
        return functionMap;
    }
}
