package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Google Play Billing: the product details listener of billing library 3.x. Called on
 * the main thread.
 */
public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
