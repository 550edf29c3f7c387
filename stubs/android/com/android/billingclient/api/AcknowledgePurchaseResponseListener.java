package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing: the acknowledgement listener of billing library 3.x. Called on
 * the main thread.
 */
public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
