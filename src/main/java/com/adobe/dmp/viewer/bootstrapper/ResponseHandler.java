/*
 * Delivers every billing answer to the one PurchaseObserver held in a static field. BillingService
 * and its requests call the package-private methods, and each method does nothing when no observer
 * is set and otherwise calls one observer callback. All methods synchronize on the class, so
 * register and unregister can't swap the observer during a delivery. The responseCodeReceived
 * overload is chosen by the static type of the request passed in, so each request kind reaches its
 * own callback.
 */
package com.adobe.dmp.viewer.bootstrapper;

import android.app.PendingIntent;
import android.content.Intent;

import java.util.List;

/**
 * Hands each answer of the Market to the registered PurchaseObserver. Answers that arrive while
 * no observer is registered are dropped.
 */
public class ResponseHandler {
    /**
     * Only one observer at a time; register replaces any previous one.
     */
    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    public static synchronized void unregister(PurchaseObserver observer) {
        // Only the current observer is cleared, so an old observer that unregisters late leaves a
        // newer one in place.
        if (sPurchaseObserver == observer) {
            sPurchaseObserver = null;
        }
    }

    static synchronized void checkBillingSupportedResponse(Consts.ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            // The code goes out as its enum name, e.g. "RESULT_OK", not as a number.
            sPurchaseObserver.onBillingSupported(responseCode.name());
        }
    }

    /**
     * Launches the buy page of a purchase request.
     */
    static synchronized void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
        if (sPurchaseObserver != null) {
            // Both intents pass unchanged; BillingService supplies an empty Intent.
            sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
        }
    }

    static synchronized void responseCodeReceived(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
        }
    }

    static synchronized void responseCodeReceived(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
        }
    }

    static synchronized void responseCodeReceived(BillingService.ConfirmNotifications request,
            Consts.ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onConfirmNotificationsResponse(request, responseCode);
        }
    }

    /**
     * Called for any request whose send throws RemoteException, including queued ones sent from
     * onServiceConnected and purchase information requests.
     */
    static synchronized void remoteException(BillingService.BillingRequest request, String msg) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onRemoteExceptionThrown(request, msg);
        }
    }

    /**
     * The orders that answer a restore request.
     */
    static synchronized void purchasesListAvailable(List<Security.VerifiedPurchase> purchases,
            String signedData, String signature) {
        // The raw signed data and signature travel with the parsed orders, so the observer gets
        // both.
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onPurchasesListAvailable(purchases, signedData, signature);
        }
    }

    /**
     * The orders that answer the notification notifId.
     */
    static synchronized void purchasesStateAvailable(List<Security.VerifiedPurchase> purchases,
            String notifId, String signedData, String signature) {
        // notifId is the id that BillingService stored with the nonce of its
        // GET_PURCHASE_INFORMATION request.
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onPurchasesStateAvailable(purchases, notifId, signedData, signature);
        }
    }
}
