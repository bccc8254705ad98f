// Working replacement for the analytics library's ADMS_ChurnBase (the maker's, not served),
// written from ADMS_Churn, which extends it: the lifecycle session. A start counts the launch,
// notes the first one, reports a crash when the last session did not close cleanly, and sends
// one lifecycle hit with that context data; a stop records a clean close.
package com.adobe.adms.measurement;

import java.util.Hashtable;

public abstract class ADMS_ChurnBase {
    private static final String LAUNCHES_KEY = "ADMS_Launches";
    private static final String INSTALL_DATE_KEY = "ADMS_InstallDate";
    private static final String SUCCESSFUL_CLOSE_KEY = "ADMS_SuccessfulClose";

    /** The context data key of the operating system. */
    protected String appEnvironmentEvar = "a.OSEnvironment";

    private final ADMS_Measurement measurement;
    private Hashtable<String, Object> contextData = new Hashtable<String, Object>();

    protected ADMS_ChurnBase(ADMS_Measurement measurement) {
        this.measurement = measurement;
    }

    protected abstract int prefsGetInt(String key, int value);

    protected abstract void prefsPutInt(String key, int value);

    protected abstract long prefsGetLong(String key, long value);

    protected abstract void prefsPutLong(String key, long value);

    protected abstract boolean prefsGetBool(String key, boolean value);

    protected abstract void prefsPutBool(String key, boolean value);

    protected abstract String prefsGetString(String key, String value);

    protected abstract void prefsPutString(String key, String value);

    protected abstract boolean prefsContains(String key);

    protected abstract String getApplicationVersion();

    protected abstract String getApplicationName();

    protected abstract void removeObjectFromPrefsWithKey(String key);

    protected void setContextDataValue(String value, String key) {
        contextData.put(key, value);
    }

    protected void setGenericVariables() {
        setContextDataValue(getApplicationName() + " " + getApplicationVersion(), "a.AppID");
    }

    protected void startSession() {
        contextData = new Hashtable<String, Object>();
        setGenericVariables();
        int launches = prefsGetInt(LAUNCHES_KEY, 0) + 1;
        prefsPutInt(LAUNCHES_KEY, launches);
        setContextDataValue(Integer.toString(launches), "a.Launches");
        setContextDataValue("LaunchEvent", "a.LaunchEvent");
        if (!prefsContains(INSTALL_DATE_KEY)) {
            prefsPutLong(INSTALL_DATE_KEY, System.currentTimeMillis());
            setContextDataValue("InstallEvent", "a.InstallEvent");
        }
        if (!prefsGetBool(SUCCESSFUL_CLOSE_KEY, true)) {
            setContextDataValue("CrashEvent", "a.CrashEvent");
            removeObjectFromPrefsWithKey(SUCCESSFUL_CLOSE_KEY);
        }
        measurement.trackLink(null, "o", "Lifecycle", contextData, null);
    }

    protected void stopSession() {
        prefsPutBool(SUCCESSFUL_CLOSE_KEY, true);
    }
}
