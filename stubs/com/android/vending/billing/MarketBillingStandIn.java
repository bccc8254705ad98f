// Stand-in for the Android Market's in-app billing service (a billing service, not served). It
// answers unpaid: a purchase shows a buy page and is canceled, unless a test's own call to
// completeNextPurchase lets the next one complete. Its answers go out as the Market's broadcasts
// through the context it was given. Binding it is the Android host's part.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers billing requests in process, numbering requests from one and keeping completed orders in
 * memory, so each restore or purchase-information request reports every order completed so far.
 */
public class MarketBillingStandIn extends IMarketBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;

    private final Context context;
    private final JSONArray orders = new JSONArray();
    /** The notification ids the app has confirmed, in order. */
    public final List<String> confirmedNotifyIds = new ArrayList<String>();
    private boolean completeNextPurchase;
    private long lastRequestId;

    public MarketBillingStandIn(Context context) {
        this.context = context;
    }

    /** Lets the next purchase complete: only a test calls this. */
    public void completeNextPurchase() {
        completeNextPurchase = true;
    }

    @Override
    public Bundle sendBillingRequest(Bundle request) {
        String method = request.getString("BILLING_REQUEST");
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", RESULT_OK);
        // This stub always reports billing as supported, whereas the Market can answer that
        // billing is unavailable.
        if ("CHECK_BILLING_SUPPORTED".equals(method)) {
            return response;
        }
        long requestId = ++lastRequestId;
        response.putLong("REQUEST_ID", requestId);
        try {
            if ("REQUEST_PURCHASE".equals(method)) {
                Intent buyPage = new Intent("com.android.vending.billing.BUY_PAGE");
                response.putParcelable("PURCHASE_INTENT",
                        PendingIntent.getActivity(context, 0, buyPage, PendingIntent.FLAG_IMMUTABLE));
                if (completeNextPurchase) {
                    completeNextPurchase = false;
                    String notifyId = "notify" + requestId;
                    orders.put(new JSONObject()
                            .put("notificationId", notifyId)
                            .put("orderId", "order" + requestId)
                            .put("productId", request.getString("ITEM_ID"))
                            .put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseState", 0)
                            .put("developerPayload", request.getString("DEVELOPER_PAYLOAD")));
                    sendResponseCode(requestId, RESULT_OK);
                    context.sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY")
                            .putExtra("notification_id", notifyId));
                } else {
                    sendResponseCode(requestId, RESULT_USER_CANCELED);
                }
            } else if ("RESTORE_TRANSACTIONS".equals(method) || "GET_PURCHASE_INFORMATION".equals(method)) {
                sendResponseCode(requestId, RESULT_OK);
                String signedData = new JSONObject()
                        .put("nonce", request.getLong("NONCE"))
                        .put("orders", orders).toString();
                // The signature is only a string built from the data's hash code, whereas the
                // Market signs the data with the developer's key.
                context.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                        .putExtra("inapp_signed_data", signedData)
                        .putExtra("inapp_signature", "signature" + signedData.hashCode()));
            } else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
                for (String notifyId : request.getStringArray("NOTIFY_IDS")) {
                    confirmedNotifyIds.add(notifyId);
                }
                sendResponseCode(requestId, RESULT_OK);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return response;
    }

    private void sendResponseCode(long requestId, int responseCode) {
        context.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE")
                .putExtra("request_id", requestId)
                .putExtra("response_code", responseCode));
    }
}
