package com.adobe.dmp.viewer.extensions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * ViewerExtension is the extension class that allows FRE extensions.
 * This class is in charge of creating two contexts:
 * - Bootstrapper extension context to manage Bootstrapper use
 * - Analytics extension context to manage analytics use
 */
public class ViewerExtension implements FREExtension {

    // #################################################
    // VARIABLES
    // #################################################

    public final static String TAG = "ViewerExtension";
    /**
     * Compared ignoring case in createContext. Only the Bootstrapper identifier is checked.
     */
    public static final String bootstraperIdentifier = "Bootstrapper";
    public static final String analyticsIdentifier = "Analytics";
    // ################################################
    // CLASS CONSTRUCTOR
    // ################################################

    /**
     * Constructor.
     */
    public ViewerExtension(){
    }

    // ################################################
    // CLASS METHODS
    // ################################################

    public void initialize() {
    }

    /**
     * Both lifecycle methods do nothing. Each context releases its own resources in its dispose.
     */
    public void dispose() {
    }

    /**
     * Creates the context identified by the contextType parameter sent from the AS3 library
     * function. If the contextType is "Bootstrapper" (ignoring case) then the BootstrapperContext is created, else the
     * AnalyticsContext is created.
     *
     * @param contextType IDs the context type to be set
     * @return FREContext
     */
    @Override
    public FREContext createContext(String contextType) {
        Log.d(TAG, "Create extension context arg: " + contextType);
        // Any other type, unknown names included, gets an AnalyticsContext. A null contextType
        // throws.
        if(contextType.equalsIgnoreCase(bootstraperIdentifier))
            return new BootstrapperContext();
        return new AnalyticsContext();
    }
    
}
