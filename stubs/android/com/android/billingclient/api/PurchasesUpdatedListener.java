package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Google Play Billing: the purchase listener of billing library 3.x. It receives the
 * end of every purchase flow, and purchases made outside a flow. Called on the main thread.
 */
public interface PurchasesUpdatedListener {

    /**
     * @param purchases null unless the response code is OK
     */
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
