/*
 * Turns a mode string into fullscreen-related window flags on the activity's window and remembers
 * the last value it was given. Each recognised mode first clears the flags of the other modes and
 * then adds its own.
 */
package com.adobe.dmp.viewer.bootstrapper.bridge.environment;

import android.app.Activity;
import android.util.Log;
import android.view.WindowManager;

import com.adobe.dmp.viewer.bootstrapper.bridge.EnvironmentProperty;

public class FullscreenProperty extends EnvironmentProperty {
    public static final String FULLSCREEN_NOSOFTKEYS = "superfullscreen";
    public static final String FULLSCREEN_SOFTKEYS_OVERLAY = "overlay";
    public static final String FULLSCREEN_SOFTKEYS_BELOW = "below";

    private static final int AMAZON_FLAG_NOSOFTKEYS = 0x80000000;
    /**
     * Both bits are combined so the superfullscreen mode sets them together and the other modes
     * clear them together.
     */
    private static final int FLAG_SUPER_FULLSCREEN = 
    		WindowManager.LayoutParams.FLAG_FULLSCREEN | AMAZON_FLAG_NOSOFTKEYS;
    
    private Activity mActivity;
    private String currentMode = null;
    
    public FullscreenProperty(Activity activity)    {
        mActivity = activity;
    }

    @Override
    public Boolean set(String value) {
    	if (FULLSCREEN_NOSOFTKEYS.equals(value)) {
    		mActivity.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );
    		mActivity.getWindow().addFlags( FLAG_SUPER_FULLSCREEN );
    		Log.d("SUPER_FULL_SCREEN","Changing mode to : FLAG_SUPER_FULLSCREEN");
    	} else if (FULLSCREEN_SOFTKEYS_BELOW.equals(value)) {
    		mActivity.getWindow().clearFlags( FLAG_SUPER_FULLSCREEN );
    		mActivity.getWindow().addFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );
    		Log.d("SUPER_FULL_SCREEN","Changing mode to : FLAG_FORCE_NOT_FULLSCREEN");
    	} else if (FULLSCREEN_SOFTKEYS_OVERLAY.equals(value)) {
    		mActivity.getWindow().clearFlags( FLAG_SUPER_FULLSCREEN );
    		// Clearing FLAG_SUPER_FULLSCREEN also removes FLAG_FULLSCREEN, so the next line adds
    		// it back on its own.
    		mActivity.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );
	    	mActivity.getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
    		Log.d("SUPER_FULL_SCREEN","Changing mode to : FLAG_FULLSCREEN");
    	}
    	// An unrecognised or null value changes no flags, yet it is still stored, returned by
    	// get(), and reported as success.
    	currentMode = value;
        return true;
    }

    @Override
    public Object get() {
        return currentMode;
    }
}
