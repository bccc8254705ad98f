package com.adobe.dmp.viewer.bootstrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the signed data of a purchase state change. The signature is not checked here: it goes on
 * to the bridge with the signed data.
 */
public class Security {
    /**
     * One order of the signed data.
     */
    public static class VerifiedPurchase {
        public Consts.PurchaseState purchaseState;
        public String notificationId;
        public String productId;
        public String orderId;
        public long purchaseTime;
        public String developerPayload;

        public VerifiedPurchase(Consts.PurchaseState purchaseState, String notificationId,
                String productId, String orderId, long purchaseTime, String developerPayload) {
            this.purchaseState = purchaseState;
            this.notificationId = notificationId;
            this.productId = productId;
            this.orderId = orderId;
            this.purchaseTime = purchaseTime;
            this.developerPayload = developerPayload;
        }

        /**
         * The order as the bridge sends it. Missing ids and payload are left out.
         */
        public Map<String, String> toMap() {
            Map<String, String> map = new HashMap<String, String>();
            map.put("purchaseState", purchaseState.name());
            map.put("purchaseTime", Long.toString(purchaseTime));
            if (notificationId != null) map.put("notificationId", notificationId);
            if (productId != null) map.put("productId", productId);
            if (orderId != null) map.put("orderId", orderId);
            if (developerPayload != null) map.put("developerPayload", developerPayload);
            return map;
        }
    }

    /**
     * Returns the orders of the signed data.
     */
    public static ArrayList<VerifiedPurchase> readPurchases(String signedData) throws JSONException {
        ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
        JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
        int numOrders = orders == null ? 0 : orders.length();
        for (int i = 0; i < numOrders; i++) {
            JSONObject order = orders.getJSONObject(i);
            purchases.add(new VerifiedPurchase(
                    Consts.PurchaseState.valueOf(order.getInt("purchaseState")),
                    order.optString("notificationId", null),
                    order.getString("productId"),
                    order.optString("orderId", null),
                    order.getLong("purchaseTime"),
                    order.optString("developerPayload", null)));
        }
        return purchases;
    }
}
