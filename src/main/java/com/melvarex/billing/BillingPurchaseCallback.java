package com.melvarex.billing;

/**
 * Receives the outcome of a purchase flow. onVerificationStarted and onPurchaseFailure must be
 * called on a thread with a Looper.
 */
public interface BillingPurchaseCallback {

    /**
     * A managed item (an issue) was bought.
     */
    void onItemPurchaseSuccess(String contentId, String productId);

    /**
     * The purchase is being verified before the content is unlocked.
     */
    void onVerificationStarted();

    /**
     * A consumable item (an article) was bought and consumed; the content id is now owned.
     */
    void onConsumptionFinished(String contentId);

    void onSubscribedForAPeriod(PurchasedSubscription purchasedSubscription);

    /**
     * @param errorCode GenericConst BILLING_ERROR_DEFAULT, BILLING_ERROR_ALREADY_OWNED or
     *                  BILLING_NETWORK_ERROR
     */
    void onPurchaseFailure(int errorCode);
}
