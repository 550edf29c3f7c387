package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing: BillingResult of billing library 3.x (response code and
 * debug message of a billing call), with only the members the app calls.
 */
public final class BillingResult {

    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    /**
     * One of {@link BillingClient.BillingResponseCode}.
     */
    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
