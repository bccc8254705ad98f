// Stand-in for the extension host runtime's FREContext (the host is not served). The host's part,
// giving a context its activity and receiving its status events, is the one setter setHost.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext {
    /** Receives the status events a context dispatches, as the host's event loop would. */
    public interface StatusEventListener {
        void onStatusEvent(String code, String level);
    }

    private Activity activity;
    private StatusEventListener listener;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public void setHost(Activity activity, StatusEventListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public Activity getActivity() {
        return activity;
    }

    public void dispatchStatusEventAsync(String code, String level) {
        if (listener != null) {
            listener.onStatusEvent(code, level);
        }
    }
}
