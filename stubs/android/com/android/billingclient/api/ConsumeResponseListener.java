package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing: the consumption listener of billing library 3.x. Called on the
 * main thread.
 */
public interface ConsumeResponseListener {

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
