package com.adobe.dmp.viewer.bootstrapper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Base for billing callbacks. It also holds the activity used to launch the buy page.
 */
public abstract class PurchaseObserver {
    private static final String TAG = "PurchaseObserver";
    private Activity mActivity;
    
    private Method mStartIntentSender;
    /**
     * Reused on every call and filled in the order of START_INTENT_SENDER_SIG.
     */
    private Object[] mStartIntentSenderArgs = new Object[5];
    private static final Class[] START_INTENT_SENDER_SIG = new Class[] {
        IntentSender.class, Intent.class, int.class, int.class, int.class
    };
    
    public abstract void onBillingSupported(String returnValue);
    public abstract void onPurchasesListAvailable(List<Security.VerifiedPurchase> purchases, String signedData, String signature);
    public abstract void onConfirmNotificationsResponse(BillingService.ConfirmNotifications request,
            Consts.ResponseCode responseCode);
    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode);
    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode);
    public abstract void onRemoteExceptionThrown(BillingService.BillingRequest request, String msg);
    public abstract void onPurchasesStateAvailable(List<Security.VerifiedPurchase> purchases, String notifId, String signedData,
            String signature);
    
    
    
    /**
     * Must be called after setActivity, because a null activity makes getClass() throw.
     */
    protected void initCompatibilityLayer() {
        // Looks up the activity's startIntentSender method by reflection so
        // that it can be called from outside the Activity class.
        try {
            mStartIntentSender =
                mActivity.getClass().getMethod(
                        "startIntentSender", START_INTENT_SENDER_SIG);
        } catch (SecurityException e) {
            // A null method makes startBuyPageActivity fall back to PendingIntent.send.
            mStartIntentSender = null;
        } catch (NoSuchMethodException e) { 
            mStartIntentSender = null;
        }
    }
    
    /**
     * Launches the buy page. Uses the activity's startIntentSender method
     * through reflection when it is available.
     *
     * @param pendingIntent the PendingIntent to launch.
     * @param intent A fillin intent that will be launched in the PendingIntent.
     * You can use null to fill in nothing.
     */
    void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
        if (mStartIntentSender != null) {
            try {
                mStartIntentSenderArgs[0] = pendingIntent.getIntentSender();
                mStartIntentSenderArgs[1] = intent;
                // flagsMask, flagsValues and extraFlags are all 0, so the intent flags are not
                // changed.
                mStartIntentSenderArgs[2] = 0;
                mStartIntentSenderArgs[3] = 0;
                mStartIntentSenderArgs[4] = 0;
                // A failed invoke is only logged. The send fallback is not tried.
                mStartIntentSender.invoke(mActivity, mStartIntentSenderArgs);
            } catch (Exception e) {
                Log.e(TAG, "error starting activity", e);
            }
        } else {
            // startIntentSender isn't available, so call
            // PendingIntent#send() directly.
            try {
                pendingIntent.send(mActivity, 0 /* code */, intent);
            } catch (PendingIntent.CanceledException e) {
                Log.e(TAG, "error starting activity", e);
            }
        }
    }

    /**
     * Sets the activity context that is required to launch the dialog for in-app
     * billing.
     *
     * @param activity the Activity context
     */
    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Gets the activity context currently being used in the application.
     *
     * @return the activity context being used.
     */
    public Activity getActivity() {
        return mActivity;
    }
}
