/*
 * Connects page requests arriving over the socket bridge to an Android in-app billing service, and
 * turns that service's asynchronous observer callbacks into response packets sent back over the
 * same bridge. init sets up the observer's reflection layer, creates the service on the observer's
 * activity, loads confirmed orders from storage and registers the observer; destroy undoes this. A
 * restore request is answered by two callbacks that share mPurchaseListResponse, and the packet
 * goes out once both have arrived. New purchases become pending orders in storage until the page
 * confirms their notification id, which moves them into the persisted confirmed set.
 */
package com.adobe.dmp.viewer.bootstrapper;

import android.app.Activity;

import com.adobe.dmp.viewer.bootstrapper.bridge.SocketBridge;
import com.adobe.dmp.viewer.bootstrapper.bridge.pkg.ResponseMarketStatus;
import com.adobe.dmp.viewer.bootstrapper.bridge.pkg.ResponseNewPurchases;
import com.adobe.dmp.viewer.bootstrapper.bridge.pkg.ResponsePurchase;
import com.adobe.dmp.viewer.bootstrapper.bridge.pkg.ResponsePurchaseList;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidBillingController extends AdtSocketBridgeClient {
  
    /**
     * Null before init, after destroy, or after setActivity(null); every request handler checks
     * for null and logs and returns instead of calling it.
     */
    private BillingService mService;
    
    private PurchaseObserver mPurchaseObserver = new PurchaseObserverImpl();
    /**
     * Holds a purchase-list reply while it waits for the second of its two restore callbacks; null
     * when nothing is waiting.
     */
    private ResponsePurchaseList mPurchaseListResponse;
    
    @Override
    protected void destroy() {
      
        // The observer is unregistered before the service is unbound, so no callback reaches a
        // half-destroyed controller.
        ResponseHandler.unregister(mPurchaseObserver);
      
        if (mService != null) {
            mService.unbind();
            mService = null;
        }
        
        super.destroy(); 
    }
    
    @Override
    protected void init() {
        super.init();
        // initCompatibilityLayer calls getClass() on the observer's activity, so setActivity must
        // have given the observer an activity before init runs.
        mPurchaseObserver.initCompatibilityLayer();
        mService = new BillingService();
        mService.setContext(mPurchaseObserver.getActivity());
        // Confirmed orders are loaded before the observer is registered because
        // onPurchasesStateAvailable reads them through isAlreadyConfirmed.
        mStorageController.loadAndroidOrders();
        ResponseHandler.register(mPurchaseObserver);
    }
    
    @Override
    public void setActivity(Activity act) {
        super.setActivity(act);
        mPurchaseObserver.setActivity(act);
        // The service is rebuilt only if one already exists, so calling this before init creates
        // nothing; a null activity leaves the service null.
        if(mService != null) {
            mService.unbind();
            mService = null;
            if(act != null) {
                mService = new BillingService();
                mService.setContext(act);
            }
        }
    }
   
    /**
     * Each callback builds the matching response packet and sends it over the bridge; none of them
     * returns a value to the service.
     */
    private class PurchaseObserverImpl extends PurchaseObserver {
        @Override
        public void onBillingSupported(String returnValue) {

            logInfo("On billing supported: " + returnValue);

            ResponseMarketStatus response = new ResponseMarketStatus(
                    returnValue);
            
            sendResponseToBridge(response);
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                Consts.ResponseCode responseCode) {

            logInfo("On request purchase response: " + responseCode.name() + " "
                    + request.mProductId);

            ResponsePurchase response = new ResponsePurchase(responseCode
                    .name(), request.mProductId);
            
            sendResponseToBridge(response);
       }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                Consts.ResponseCode responseCode) {

            logInfo("Restore transactions response: " + responseCode.name());

            // The first restore callback to arrive creates the shared reply and sets sendForSure,
            // which here means "hold it"; the second finds it present and sends it.
            boolean sendForSure = false;
            if (mPurchaseListResponse == null) {
                mPurchaseListResponse = new ResponsePurchaseList();
                sendForSure = true;
            }

            mPurchaseListResponse.mResponseCode = responseCode.name();

            // Example: an OK response first creates the reply and holds it, and the purchase list
            // sends it later. A non-OK response is sent at once, because no purchase list is
            // expected to follow it.
            if (responseCode != Consts.ResponseCode.RESULT_OK || !sendForSure) {
                sendResponseToBridge(mPurchaseListResponse);
                mPurchaseListResponse = null;
            }
        }

        @Override
        public void onRemoteExceptionThrown(BillingService.BillingRequest request, String msg) {
            logWarning(msg);
        }

        @Override
        public void onPurchasesListAvailable(
                List<Security.VerifiedPurchase> purchases, String signedData, String signature) {

            logInfo("Restore transactions purchase list available "
                    + signedData);

            boolean sendForSure = false;
            if (mPurchaseListResponse == null) {
                mPurchaseListResponse = new ResponsePurchaseList();
                sendForSure = true;
            }

            // Each verified purchase is turned into a JSON object from its toMap() entries and
            // placed in the "data" array next to the signed data and signature.
            JSONArray ja = new JSONArray();
            for (Security.VerifiedPurchase listEntry : purchases) {
                   ja.put(new JSONObject(listEntry.toMap()));
            }
            
            JSONObject purchaseDataPack = new JSONObject();
            try {
                purchaseDataPack.put("data", ja);
                purchaseDataPack.put("signedData", signedData);
                purchaseDataPack.put("signature", signature);
                purchaseDataPack.put("broker", "androidMarket");
                purchaseDataPack.put("userID", "");
            } catch (JSONException e) {
                logCritical("5PLA");   
                // A build failure drops the shared reply, so this pass sends nothing.
                mPurchaseListResponse = null;
            }
            
            if(mPurchaseListResponse != null)
                mPurchaseListResponse.mPurchaseData = purchaseDataPack;

            // Sent only when the restore response came first and created the reply; otherwise it
            // stays held for that response.
            if (!sendForSure && mPurchaseListResponse != null) {
                sendResponseToBridge(mPurchaseListResponse);
                mPurchaseListResponse = null;
            }
        }

        @Override
        public void onPurchasesStateAvailable(
                List<Security.VerifiedPurchase> purchases, String notifId, String signedData,
                String signature) {

            logInfo("New purchases available: " + signedData
                    + " with notifId: " + notifId);
            
            ResponseNewPurchases response = new ResponseNewPurchases();
            response.mNotifyId = notifId;
            
            JSONArray ja = new JSONArray();
            
            // Notification ids whose orders are already confirmed in storage; the set makes each
            // id appear only once in the confirm call.
            HashSet<String> justConfirmNotifications = new HashSet<String>();
            
            for (Security.VerifiedPurchase listEntry : purchases) {
                // An order counts as confirmed only for the same id and purchase-state ordinal, so
                // a state change on a known order is forwarded again.
                if(mStorageController.isAlreadyConfirmed(listEntry.orderId, listEntry.purchaseState.ordinal())){
                    logInfo("Order already confirmed: " + listEntry.orderId);
                    justConfirmNotifications.add(listEntry.notificationId);
                }
                else {
                    mStorageController.addPendingAndroidOrder(listEntry.orderId, listEntry.purchaseState.ordinal(), listEntry.notificationId);
                    ja.put(new JSONObject(listEntry.toMap()));
                }
            }
            
            JSONObject purchaseDataPack = new JSONObject();
            // When every order was already confirmed, no packet is sent to the page.
            if(ja.length() > 0) {
                try {
                    purchaseDataPack.put("data", ja);
                    purchaseDataPack.put("signedData", signedData);
                    purchaseDataPack.put("signature", signature);
                    purchaseDataPack.put("broker", "androidMarket");
                    purchaseDataPack.put("userID", "");
                }
                catch (JSONException e) {
                    logCritical("5PSA");   
                    response = null;
                }
            }
            else
                response = null;
            
            if(response != null) {
                response.mPurchaseData = purchaseDataPack;
                sendResponseToBridge(response);
            }
            // Already-confirmed notifications go straight back to the service without a round trip
            // through the page.
            if(!justConfirmNotifications.isEmpty())
                mService.confirmNotifications(justConfirmNotifications
                        .toArray(new String[justConfirmNotifications.size()]));
            
        }

        @Override
        public void onConfirmNotificationsResponse(
                BillingService.ConfirmNotifications request,
                Consts.ResponseCode responseCode) {
            
            String[] notifications = request.mNotifyIds;
            String notifCat = "";
            // The ids are only joined with spaces for the log message below.
            for (int i=0; i<notifications.length; ++i) {
                notifCat += notifications[i] + " ";
            }
            
            logInfo("Confirm notifications response " + responseCode.name() + " " + notifCat);
            // A failed confirmation is only logged; storage was already updated in
            // onRequestConfirmNotification.
            if(responseCode != Consts.ResponseCode.RESULT_OK) {
                logWarning("6 " + responseCode);
            }
            
            
        }
    };
    
    @Override
    public void onRequestPurchase(SocketBridge bridge, String productId,
            String payLoad) {

        logInfo("Request item: " + productId + " : " + payLoad);

        if (mService == null) {
            logCritical("4RP");
            return;
        }

        // A false return means the request could not be started, so the page gets
        // RESULT_SERVICE_UNAVAILABLE at once; otherwise the result arrives later in
        // onRequestPurchaseResponse.
        if (!mService.requestPurchase(productId, payLoad)) {
            ResponsePurchase response = new ResponsePurchase(Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE.name(), productId);
            sendResponseToBridge(response);
        }
    }
    
    @Override
    public void onRequestPurchaseList(SocketBridge bridge, boolean excludeRevoked) {
        logInfo("Request purchase list");

        if (mService == null) {
            logCritical("4RPL");
            return;
        }

        // On success the reply is built later by the two restore callbacks; on failure an empty
        // list packet carrying only the response code is sent now.
        if (!mService.restoreTransactions()) {
            ResponsePurchaseList response = new ResponsePurchaseList();
            response.mResponseCode = Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE.name();
            sendResponseToBridge(response);
        }
    }
    
    @Override
    public void onRequestMarketStatus(SocketBridge bridge) {
        logInfo("Request market status");
        
        if(mService == null) {
            logCritical("4RMS");
            return;
        }

        // The failure goes through the observer so the page receives the same ResponseMarketStatus
        // packet that a real answer produces.
        if (!mService.checkBillingSupported()) {
            mPurchaseObserver.onBillingSupported(Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE.name());
        }
    }
    
    @Override
    public void onRequestProductsInfo(SocketBridge bridge, Set<String> productIds) {
        // Product info is never answered on this path.
        return;
    }
    
    @Override
    public void onRequestConfirmNotification(SocketBridge bridge, String notificationId) {
        logInfo("Request confirm notification: " + notificationId);
        
        String notifArray[] = {notificationId};
        // The pending orders for this id move to the confirmed set and are saved before the
        // service check, so storage changes even when the service is null.
        mStorageController.confirmAndroidOrders(notifArray);
        
        if (mService == null) {
            logCritical("4RCN");
            return;
        }

        if (!mService.confirmNotifications(notifArray)) {
            logWarning("Unable to confirm " + notificationId);
        }
            
    }
    
    @Override
    public void onRequestSendToBack(SocketBridge bridge) {
        // Does nothing on this path.
        return;
    }
}
