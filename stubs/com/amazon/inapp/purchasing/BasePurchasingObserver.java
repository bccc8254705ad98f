// Stand-in for the Amazon in-app purchasing SDK (a billing service, not served here): the members
// the billing controller calls, and no more. The store answers each request through the registered
// observer, on the main looper.
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver {
    public BasePurchasingObserver(Context context) {
    }

    public void onSdkAvailable(boolean isSandboxMode) {
    }

    public void onGetUserIdResponse(GetUserIdResponse response) {
    }

    public void onItemDataResponse(ItemDataResponse response) {
    }

    public void onPurchaseResponse(PurchaseResponse response) {
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
    }
}
