package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Google Play Billing: Purchase of billing library 3.x (one product the user owns),
 * with only the members the app calls. The stand-in makes one only through
 * {@link BillingClient.Testing#grantPurchase(String, String, String, String)}.
 */
public final class Purchase {

    /**
     * Stand-in for Google Play Billing: the purchase states of billing library 3.x.
     */
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    /**
     * Stand-in for Google Play Billing: the answer of {@link BillingClient#queryPurchases(String)}.
     */
    public static final class PurchasesResult {

        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        /**
         * Null when the response code is not OK.
         */
        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }

    private final String sku;
    private final String orderId;
    private final String purchaseToken;
    private final long purchaseTime;
    private final boolean autoRenewing;
    private boolean acknowledged;

    Purchase(String sku, String orderId, String purchaseToken, long purchaseTime, boolean autoRenewing) {
        this.sku = sku;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
        this.autoRenewing = autoRenewing;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * Milliseconds since the epoch.
     */
    public long getPurchaseTime() {
        return purchaseTime;
    }

    /**
     * One of {@link PurchaseState}. Stand-in purchases are always PURCHASED.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public synchronized boolean isAcknowledged() {
        return acknowledged;
    }

    synchronized void setAcknowledged() {
        acknowledged = true;
    }
}
