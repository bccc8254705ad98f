package com.adobe.dmp.viewer.extensions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * ClearWebView is the extension function to clear the WebView used for listening for URLs.
 */
public class ClearWebView implements FREFunction {

    // #################################################
    // VARIABLES
    // #################################################

    /**
     * Name of the function
     */
    public static final String FUNCTION_NAME = "clearWebView";

    // #################################################
    // FUNCTION CALL METHOD
    // #################################################

    /**
     * ActionScript3 will call this method when it access the FRE for the ANE for this classes function name
     * This function returns the result of clearing the WebView (as an actionscript FREObject), or null on error.
     *
     * @param context
     * @param args
     * @return returnValue
     */
    public FREObject call(FREContext context, FREObject[] args) {
        Log.i(BootstrapperContext.TAG, "ClearWebView invoked");
        // The cast is outside the try block, so a context of another type throws instead of
        // returning null.
        BootstrapperContext bootContext = ((BootstrapperContext)context);
        FREObject returnValue = null;
        // A missing argument or any wrapper failure is logged and yields null, not false.
        try {
            // Get the URL passed into this function
            String currentURL = args[0].getAsString();
            boolean success = bootContext.getActivityWrapper().clearWebView(currentURL);
            // The wrapper's result is returned to ActionScript as a Boolean.
            returnValue = FREObject.newObject(success);
        } catch (Exception e) {
            Log.e(BootstrapperContext.TAG, "ERROR " + e.getMessage());
        }
        return returnValue;
    }
}
