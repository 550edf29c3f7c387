package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Google Play Billing: the purchase history listener of billing library 3.x. Called
 * on the main thread.
 */
public interface PurchaseHistoryResponseListener {

    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList);
}
