// Stand-in for the Amazon in-app purchasing SDK (a billing service, not served here): the members
// the billing controller calls, and no more.
package com.amazon.inapp.purchasing;

public class Receipt {
    private final String sku;
    private final Item.ItemType itemType;
    private final String purchaseToken;
    private final SubscriptionPeriod subscriptionPeriod;

    Receipt(String sku, Item.ItemType itemType, String purchaseToken, SubscriptionPeriod subscriptionPeriod) {
        this.sku = sku;
        this.itemType = itemType;
        this.purchaseToken = purchaseToken;
        this.subscriptionPeriod = subscriptionPeriod;
    }

    public String getSku() {
        return sku;
    }

    public Item.ItemType getItemType() {
        return itemType;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public SubscriptionPeriod getSubscriptionPeriod() {
        return subscriptionPeriod;
    }
}
