/*
 * Each public call builds a BillingRequest and calls runRequest, which either sends it at once
 * through the bound IMarketBillingService or queues it and starts a bind; onServiceConnected then
 * sends the queued requests in order. The immediate answer goes to responseReceived, and a request
 * with a valid request id is kept in mSentRequests until its RESPONSE_CODE broadcast reaches
 * onReceive. An IN_APP_NOTIFY broadcast starts a GET_PURCHASE_INFORMATION request, and a purchase
 * state broadcast is matched by its nonce to a restore or a notification before going to
 * ResponseHandler. setContext must run before any request, since binding and every request bundle
 * use mContext.
 */
package com.adobe.dmp.viewer.bootstrapper;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the Market's billing service. Requests wait in a queue until the service is bound, and
 * each is sent as a Bundle. The Market's later answers arrive as broadcasts, received while this
 * object has a context, and go to the observer through ResponseHandler.
 */
public class BillingService extends BroadcastReceiver implements ServiceConnection {
    private static final String TAG = "BillingService";
    /**
     * Gives each restore and purchase information request a fresh random nonce, so the later
     * purchase state change can be matched to it.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Set by setContext and cleared by unbind; requests need it set.
     */
    private Context mContext;
    /**
     * Non-null only from onServiceConnected until a disconnect, unbind or RemoteException;
     * runRequest uses it to choose between sending now and queueing.
     */
    private IMarketBillingService mService;
    /**
     * True from a successful bindService until unbind; while it is true and mService is null, the
     * bind is still pending, so new requests are only queued and no second bind starts.
     */
    private boolean mBound;

    /**
     * Requests made before the service connected, kept in arrival order and drained by
     * onServiceConnected.
     */
    private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
    /**
     * Sent requests by request id, until the Market's response code for them arrives.
     */
    private final HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();
    /**
     * A purchase state change is routed by its nonce: a restore's, or a notification's.
     */
    private final HashSet<Long> mRestoreNonces = new HashSet<Long>();
    /**
     * Maps a nonce to the notification id of its GET_PURCHASE_INFORMATION request, so the orders
     * can be reported under that id.
     */
    private final HashMap<Long, String> mNotifyNonces = new HashMap<Long, String>();

    /**
     * Each subclass passes its method name, adds its own keys in addParams and reacts in the two
     * response hooks; the default hooks do nothing.
     */
    public abstract class BillingRequest {
        private final String mMethod;

        public BillingRequest(String method) {
            mMethod = method;
        }

        /**
         * Sends the request at once when the service is bound, else queues it and binds. Returns
         * false when it can't be sent.
         */
        public boolean runRequest() {
            if (mService != null) {
                return runIfConnected();
            }
            // Starts a bind only if none is pending; if bindService refuses or throws
            // SecurityException, the request is dropped and false is returned.
            if (mBound || bindToMarketBillingService()) {
                mPendingRequests.add(this);
                // True here only means the request was queued; if the later send fails, the
                // failure goes to ResponseHandler.remoteException, not to this caller.
                return true;
            }
            return false;
        }

        boolean runIfConnected() {
            // Every request carries the method, API version 1 and this package's name; addParams
            // adds the subclass's keys after these.
            Bundle request = new Bundle();
            request.putString(Consts.BILLING_REQUEST_METHOD, mMethod);
            request.putInt(Consts.BILLING_REQUEST_API_VERSION, 1);
            request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
            addParams(request);
            try {
                Bundle response = mService.sendBillingRequest(request);
                // A missing REQUEST_ID reads as the invalid id -1, and such a request is not kept,
                // so no later response code can reach it.
                long requestId = response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID,
                        Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
                if (requestId != Consts.BILLING_RESPONSE_INVALID_REQUEST_ID) {
                    // Stored before responseReceived runs and removed only when onReceive gets its
                    // code; a code that never arrives leaves the entry in the map.
                    mSentRequests.put(requestId, this);
                }
                responseReceived(response);
                return true;
            } catch (RemoteException e) {
                Log.w(TAG, "remote billing service crashed", e);
                // With mService cleared and mBound still true, the next runRequest queues its
                // request and waits for a reconnect instead of binding again.
                mService = null;
                ResponseHandler.remoteException(this, e.toString());
                return false;
            }
        }

        /**
         * Default adds nothing beyond the common keys.
         */
        protected void addParams(Bundle request) {
        }

        /**
         * The Market's immediate answer to the request.
         */
        protected void responseReceived(Bundle response) {
        }

        /**
         * The Market's later response code for the request.
         */
        protected void responseCodeReceived(Consts.ResponseCode responseCode) {
        }
    }

    /**
     * Its answer is the immediate RESPONSE_CODE; a later code for it reaches only the empty
     * default hook.
     */
    class CheckBillingSupported extends BillingRequest {
        public CheckBillingSupported() {
            super("CHECK_BILLING_SUPPORTED");
        }

        @Override
        protected void responseReceived(Bundle response) {
            // A code outside the enum becomes RESULT_ERROR through Consts.ResponseCode.valueOf.
            ResponseHandler.checkBillingSupportedResponse(Consts.ResponseCode.valueOf(
                    response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE)));
        }
    }

    public class RequestPurchase extends BillingRequest {
        public final String mProductId;
        public final String mDeveloperPayload;

        public RequestPurchase(String productId, String developerPayload) {
            super("REQUEST_PURCHASE");
            mProductId = productId;
            mDeveloperPayload = developerPayload;
        }

        @Override
        protected void addParams(Bundle request) {
            request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
            if (mDeveloperPayload != null) {
                request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
            }
        }

        @Override
        protected void responseReceived(Bundle response) {
            PendingIntent pendingIntent = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
            // Without a buy page the Market's code is the whole answer.
            if (pendingIntent == null) {
                responseCodeReceived(Consts.ResponseCode.valueOf(
                        response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE)));
                return;
            }
            // An empty Intent goes along with the PendingIntent; the Market's later RESPONSE_CODE
            // broadcast reaches responseCodeReceived below through mSentRequests.
            ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
        }

        @Override
        protected void responseCodeReceived(Consts.ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    public class RestoreTransactions extends BillingRequest {
        public RestoreTransactions() {
            super("RESTORE_TRANSACTIONS");
        }

        @Override
        protected void addParams(Bundle request) {
            // The nonce is recorded before the send, so a purchase state change that carries it is
            // recognized as this restore's answer; it is removed when that answer arrives.
            long nonce = RANDOM.nextLong();
            mRestoreNonces.add(nonce);
            request.putLong(Consts.BILLING_REQUEST_NONCE, nonce);
        }

        @Override
        protected void responseCodeReceived(Consts.ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    public class ConfirmNotifications extends BillingRequest {
        public final String[] mNotifyIds;

        public ConfirmNotifications(String[] notifyIds) {
            super("CONFIRM_NOTIFICATIONS");
            mNotifyIds = notifyIds;
        }

        @Override
        protected void addParams(Bundle request) {
            // The ids are sent as given; the Market's later code reaches responseCodeReceived
            // below.
            request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
        }

        @Override
        protected void responseCodeReceived(Consts.ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    /**
     * Asks for the orders of a notification; they arrive as a purchase state change.
     */
    class GetPurchaseInformation extends BillingRequest {
        private final String mNotifyId;

        public GetPurchaseInformation(String notifyId) {
            super("GET_PURCHASE_INFORMATION");
            mNotifyId = notifyId;
        }

        @Override
        protected void addParams(Bundle request) {
            // Each notification gets its own nonce, e.g. two IN_APP_NOTIFY broadcasts give two map
            // entries, each removed when its purchase state change arrives.
            long nonce = RANDOM.nextLong();
            mNotifyNonces.put(nonce, mNotifyId);
            request.putLong(Consts.BILLING_REQUEST_NONCE, nonce);
            request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, new String[] { mNotifyId });
        }
    }

    /**
     * Receives the Market's broadcasts while this object has the context.
     */
    public void setContext(Context context) {
        mContext = context;
        // Listens for the three Market broadcasts that onReceive handles; unbind undoes both this
        // registration and the binding.
        IntentFilter filter = new IntentFilter(Consts.ACTION_RESPONSE_CODE);
        filter.addAction(Consts.ACTION_NOTIFY);
        filter.addAction(Consts.ACTION_PURCHASE_STATE_CHANGED);
        mContext.registerReceiver(this, filter);
    }

    /**
     * Queued and sent requests stay in their collections, so queued ones are sent if a later bind
     * connects.
     */
    public void unbind() {
        if (mBound) {
            mContext.unbindService(this);
            mBound = false;
        }
        mService = null;
        // This guard and the mBound check let unbind run twice, or before setContext, without
        // effect.
        if (mContext != null) {
            mContext.unregisterReceiver(this);
            mContext = null;
        }
    }

    /**
     * Each call makes a new request and returns runRequest's result, so true may mean only queued.
     */
    public boolean checkBillingSupported() {
        return new CheckBillingSupported().runRequest();
    }

    public boolean requestPurchase(String productId, String developerPayload) {
        return new RequestPurchase(productId, developerPayload).runRequest();
    }

    public boolean restoreTransactions() {
        return new RestoreTransactions().runRequest();
    }

    public boolean confirmNotifications(String[] notifyIds) {
        return new ConfirmNotifications(notifyIds).runRequest();
    }

    /**
     * Called only while mBound is false, so false is returned if bindService throws
     * SecurityException.
     */
    private boolean bindToMarketBillingService() {
        try {
            Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
            intent.setPackage(Consts.MARKET_PACKAGE);
            mBound = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.e(TAG, "Security exception: " + e);
        }
        return mBound;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mService = IMarketBillingService.Stub.asInterface(service);
        BillingRequest request;
        // If a send fails, runIfConnected clears mService and the loop stops, leaving the rest
        // queued until the next connect.
        while (mService != null && (request = mPendingRequests.poll()) != null) {
            request.runIfConnected();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only mService is cleared; mBound stays true, so new requests queue and wait for the
        // system to reconnect.
        mService = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
            // The request is removed on its first code, so a repeated or unknown id finds nothing
            // and is ignored; a missing code reads as RESULT_ERROR's ordinal.
            BillingRequest request = mSentRequests.remove(intent.getLongExtra(Consts.INAPP_REQUEST_ID,
                    Consts.BILLING_RESPONSE_INVALID_REQUEST_ID));
            if (request != null) {
                request.responseCodeReceived(Consts.ResponseCode.valueOf(intent.getIntExtra(
                        Consts.INAPP_RESPONSE_CODE, Consts.ResponseCode.RESULT_ERROR.ordinal())));
            }
        } else if (Consts.ACTION_NOTIFY.equals(action)) {
            // Follows the same send-or-queue path as the public requests.
            new GetPurchaseInformation(intent.getStringExtra(Consts.NOTIFICATION_ID)).runRequest();
        } else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            purchaseStateChanged(intent.getStringExtra(Consts.INAPP_SIGNED_DATA),
                    intent.getStringExtra(Consts.INAPP_SIGNATURE));
        }
    }

    /**
     * A restore's orders become the purchase list; a notification's become new purchases under its
     * notification id. Data with a nonce of neither kind is dropped.
     */
    private void purchaseStateChanged(String signedData, String signature) {
        long nonce;
        ArrayList<Security.VerifiedPurchase> purchases;
        try {
            // Both the nonce and the orders come from the same JSON; readPurchases throws if an
            // order lacks purchaseState, productId or purchaseTime, and the whole broadcast is
            // then dropped.
            nonce = new JSONObject(signedData).optLong("nonce");
            purchases = Security.readPurchases(signedData);
        } catch (JSONException e) {
            Log.e(TAG, "Unreadable signed data", e);
            return;
        }
        // A restore nonce is removed on its first match, so a repeated broadcast with it is
        // dropped.
        if (mRestoreNonces.remove(nonce)) {
            ResponseHandler.purchasesListAvailable(purchases, signedData, signature);
        } else if (mNotifyNonces.containsKey(nonce)) {
            // remove both yields the notification id and deletes the entry, so a repeat with this
            // nonce is dropped too.
            ResponseHandler.purchasesStateAvailable(purchases, mNotifyNonces.remove(nonce),
                    signedData, signature);
        }
    }
}
