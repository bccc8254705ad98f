package com.adobe.dmp.viewer.extensions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

/**
 * StartVideo is the extension function to show the video view and play a video.
 */
public class StartVideo implements FREFunction {

    // #################################################
    // VARIABLES
    // #################################################

    /**
     * Name of the function
     */
    public static final String FUNCTION_NAME = "startVideo";

    /**
     * Name of callback for changed in video status
     */
    private static final String CALLBACK_KEY = "videoStatusChanged";

    /**
     * This field is set on each call and used later by callBack, so callBack requires call to have
     * run first.
     */
    private BootstrapperContext bootContext;

    // #################################################
    // FUNCTION CALL METHOD
    // #################################################

    /**
     * ActionScript3 will call this method when it access the FRE for the ANE for this classes function name
     * This function returns true (as an actionscript FREObject) if the video view was shown, null otherwise.
     *
     * @param context
     * @param args
     * @return returnValue
     */
    public FREObject call(FREContext context, FREObject[] args) {
        // Call the ActivityWrapper to show the video view, with this function class as callback
        bootContext = ((BootstrapperContext)context);
        FREObject returnValue = null;
        try {
            // Get the video path passed into this function
            String filePath = args[0].getAsString();
            // Playback always starts at offset 0. This object is passed in so status changes can
            // come back through callBack.
            bootContext.getActivityWrapper().showVideoView(filePath, 0, this);
            // True only means the request was made without an exception, not that the video has
            // started.
            returnValue = FREObject.newObject(true);
        } catch (FREWrongThreadException fwte) {
            // Logged the same way as any other failure, and null is returned.
            Log.e(BootstrapperContext.TAG, "ERROR " + fwte.getMessage());
        } catch (Exception e) {
            Log.e(BootstrapperContext.TAG, "ERROR " + e.getMessage());
        }
        return returnValue;
    }

    public void callBack(String mssg) {
        // The message is sent as the level of a status event with code "videoStatusChanged".
        bootContext.dispatchStatusEventAsync(CALLBACK_KEY, mssg);
    }
}
