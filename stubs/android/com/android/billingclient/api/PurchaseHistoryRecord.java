package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing: PurchaseHistoryRecord of billing library 3.x (the latest
 * purchase of a product by the user), with only the members the app calls.
 */
public final class PurchaseHistoryRecord {

    private final String sku;
    private final String purchaseToken;
    private final long purchaseTime;

    PurchaseHistoryRecord(String sku, String purchaseToken, long purchaseTime) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
