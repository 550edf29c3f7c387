package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing: SkuDetails of billing library 3.x (a product as the store
 * offers it), with only the members the app calls. Made only from the stand-in's product list in
 * {@link BillingClient}.
 */
public final class SkuDetails {

    private final String sku;
    private final String type;
    private final String price;
    private final String subscriptionPeriod;
    private final String freeTrialPeriod;

    SkuDetails(String sku, String type, String price, String subscriptionPeriod, String freeTrialPeriod) {
        this.sku = sku;
        this.type = type;
        this.price = price;
        this.subscriptionPeriod = subscriptionPeriod;
        this.freeTrialPeriod = freeTrialPeriod;
    }

    public String getSku() {
        return sku;
    }

    /**
     * {@link BillingClient.SkuType#INAPP} or {@link BillingClient.SkuType#SUBS}.
     */
    public String getType() {
        return type;
    }

    /**
     * The formatted price with its currency, for example "4,99 €".
     */
    public String getPrice() {
        return price;
    }

    /**
     * ISO 8601 period of a subscription, for example "P1M"; empty for in-app products.
     */
    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    /**
     * ISO 8601 free trial period of a subscription, for example "P7D"; empty when there is none.
     */
    public String getFreeTrialPeriod() {
        return freeTrialPeriod;
    }
}
