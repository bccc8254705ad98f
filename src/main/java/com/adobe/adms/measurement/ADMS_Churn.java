/*
 * Tracks app starts, stops and crashes on Android, on top of the shared churn logic in
 * ADMS_ChurnBase. It backs the base class's storage hooks with the preferences and editor held
 * statically on ADMS_Measurement, and gets the app's name and version from the measurement
 * context's PackageManager. startActivity and stopActivity set and clear a per-package "open" flag
 * around startSession and stopSession. If a start finds the flag still set, the last run never
 * reached stopActivity, so it records an unsuccessful close.
 */
package com.adobe.adms.measurement;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Churn tracking. Records application lifecycle events.
 */
public class ADMS_Churn extends ADMS_ChurnBase {

    /**
     * Holds the context used for the package lookups in getApplicationVersion and
     * getApplicationName.
     */
    private ADMS_Measurement measurement = null;

    protected ADMS_Churn(ADMS_Measurement measurementObj) {
        super(measurementObj);
        measurement = measurementObj;
    }

    protected void startActivity(Context mContext) {
        
        // The key is the package name plus "open", e.g. "com.example.app" gives
        // "com.example.appopen".
        String appOpenKey = mContext.getApplicationInfo().packageName + "open";

        // A true flag here means stopActivity did not run after the previous startActivity.
        if (prefsGetBool(appOpenKey, false)) {
            // The app was unexpectedly terminated
            prefsPutBool("ADMS_SuccessfulClose", false);
        }

        prefsPutBool(appOpenKey, true);

        startSession();

    }

    protected void stopActivity(Context mContext) {
        
        String appOpenKey = mContext.getApplicationInfo().packageName + "open";

        // Cleared before stopSession, so the next startActivity sees a normal close.
        prefsPutBool(appOpenKey, false);

        stopSession();

    }

    @Override
    protected void setGenericVariables() {
        super.setGenericVariables();
        // Tags context data with "Android " plus the OS version, under appEnvironmentEvar.
        setContextDataValue("Android " + ADMS_Measurement.getAndroidVersion(), appEnvironmentEvar);
    }

    @Override
    protected int prefsGetInt(String key, int value) {
        return ADMS_Measurement.prefs.getInt(key, value);
    }

    @Override
    protected void prefsPutInt(String key, int value) {
        ADMS_Measurement.editor.putInt(key, value);
        // commit writes to disk synchronously before returning, so the value is already stored if
        // the process dies right afterwards.
        ADMS_Measurement.editor.commit();
    }

    @Override
    protected long prefsGetLong(String key, long value) {
        return ADMS_Measurement.prefs.getLong(key, value);
    }

    @Override
    protected void prefsPutLong(String key, long value) {
        ADMS_Measurement.editor.putLong(key, value);
        ADMS_Measurement.editor.commit();
    }

    @Override
    protected boolean prefsGetBool(String key, boolean value) {
        return ADMS_Measurement.prefs.getBoolean(key, value);
    }

    @Override
    protected void prefsPutBool(String key, boolean value) {
        ADMS_Measurement.editor.putBoolean(key, value);
        ADMS_Measurement.editor.commit();
    }

    @Override
    protected String prefsGetString(String key, String value) {
        return ADMS_Measurement.prefs.getString(key, value);
    }

    @Override
    protected void prefsPutString(String key, String value) {
        ADMS_Measurement.editor.putString(key, value);
        ADMS_Measurement.editor.commit();
    }

    @Override
    protected boolean prefsContains(String key) {
        return ADMS_Measurement.prefs.contains(key);
    }

    @Override
    protected String getApplicationVersion() {

        PackageManager pm;

        try {
            pm = measurement.context.getPackageManager();
            PackageInfo pInfo;
            pInfo = pm.getPackageInfo(measurement.context.getPackageName(), 0);
            return pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Returns an empty string on lookup failure, while getApplicationName returns null in
            // the same case.
            return "";
        }

    }

    @Override
    protected String getApplicationName() {

        PackageManager pm;

        try {
            pm = measurement.context.getPackageManager();
            ApplicationInfo ai;
            ai = pm.getApplicationInfo(measurement.context.getPackageName(), 0);
            return (String) pm.getApplicationLabel(ai);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }

    }

    @Override
    protected void removeObjectFromPrefsWithKey(String key) {
        // Deletes the key and commits at once, like the put methods.
        ADMS_Measurement.editor.remove(key);
        ADMS_Measurement.editor.commit();
    }

}
