// Stand-in for the Amazon in-app purchasing SDK (a billing service, not served here): the members
// the billing controller calls, and a store that answers unpaid. It sells nothing and fails every
// purchase; only a test's own calls (sell, letNextPurchaseSucceed, revoke) change that. Each
// request gets a new id and is answered later on the main looper, through the registered observer.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PurchasingManager {
    /** Receipts per page of purchase updates. */
    static final int PAGE_SIZE = 2;
    static final String USER_ID = "storeUser";

    private static BasePurchasingObserver observer;
    private static int lastRequestId;
    private static final Map<String, Item> items = new HashMap<String, Item>();
    private static final List<Receipt> receipts = new ArrayList<Receipt>();
    private static final Set<String> revokedSkus = new HashSet<String>();
    private static boolean nextPurchaseSucceeds;

    private PurchasingManager() {
    }

    /** A test's call: the store sells this item. */
    public static void sell(Item item) {
        items.put(item.getSku(), item);
    }

    /** A test's call: the next purchase succeeds. */
    public static void letNextPurchaseSucceed() {
        nextPurchaseSucceeds = true;
    }

    /** A test's call: the store reports this SKU as revoked. */
    public static void revoke(String sku) {
        revokedSkus.add(sku);
    }

    public static void registerObserver(BasePurchasingObserver purchasingObserver) {
        observer = purchasingObserver;
        answer(() -> purchasingObserver.onSdkAvailable(true));
    }

    public static String initiateGetUserIdRequest() {
        String requestId = newRequestId();
        answer(() -> observer.onGetUserIdResponse(new GetUserIdResponse(requestId,
                GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID)));
        return requestId;
    }

    public static String initiateItemDataRequest(Set<String> skus) {
        String requestId = newRequestId();
        Set<String> unavailable = new HashSet<String>();
        Map<String, Item> itemData = new HashMap<String, Item>();
        for (String sku : skus) {
            if (items.containsKey(sku)) {
                itemData.put(sku, items.get(sku));
            } else {
                unavailable.add(sku);
            }
        }
        ItemDataResponse.ItemDataRequestStatus status = unavailable.isEmpty()
                ? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
                : ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS;
        answer(() -> observer.onItemDataResponse(new ItemDataResponse(requestId, status, unavailable, itemData)));
        return requestId;
    }

    public static String initiatePurchaseRequest(String sku) {
        String requestId = newRequestId();
        Receipt receipt = null;
        if (nextPurchaseSucceeds) {
            nextPurchaseSucceeds = false;
            Item.ItemType type = items.containsKey(sku) ? items.get(sku).getItemType() : Item.ItemType.ENTITLED;
            receipt = new Receipt(sku, type, "token" + requestId, new SubscriptionPeriod(new Date(), null));
            receipts.add(receipt);
        }
        PurchaseResponse response = new PurchaseResponse(requestId, receipt != null
                ? PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL
                : PurchaseResponse.PurchaseRequestStatus.FAILED, USER_ID, receipt);
        answer(() -> observer.onPurchaseResponse(response));
        return requestId;
    }

    /** Answers the receipts after the offset, a page at a time, with every revoked SKU. */
    public static String initiatePurchaseUpdatesRequest(Offset offset) {
        String requestId = newRequestId();
        int from = Math.min(offset.position(), receipts.size());
        int to = Math.min(from + PAGE_SIZE, receipts.size());
        PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(requestId,
                PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, USER_ID,
                new HashSet<Receipt>(receipts.subList(from, to)), new HashSet<String>(revokedSkus),
                Offset.fromString(Integer.toString(to)), to < receipts.size());
        answer(() -> observer.onPurchaseUpdatesResponse(response));
        return requestId;
    }

    private static String newRequestId() {
        return Integer.toString(++lastRequestId);
    }

    private static void answer(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
