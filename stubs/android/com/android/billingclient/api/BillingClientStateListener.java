package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing: the connection listener of billing library 3.x. Called on the
 * main thread.
 */
public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
