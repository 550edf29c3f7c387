package com.melvarex.billing;

import java.util.List;

/**
 * Receives the result of a purchase restoration checked by the kiosk.
 */
public interface RestorePurchaseCallback {

    /**
     * @param purchasedSubsList     the subscriptions the kiosk confirmed
     * @param purchasedManagedItems the product ids of the managed items the kiosk confirmed
     */
    void onRestorePurchasesFinished(List<PurchasedSubscription> purchasedSubsList, List<String> purchasedManagedItems);

    /**
     * @param errorCode 1 for a service error, 11 (GenericConst.BILLING_NETWORK_ERROR) for a network
     *                  error
     */
    void onRestorePurchasesFailed(int errorCode);
}
