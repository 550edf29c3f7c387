package com.melvarex.billing;

import java.util.List;
import java.util.Map;

/**
 * Receives what the store reports as owned by the user.
 */
public interface BillingInventoryCallback {

    /**
     * @param purchasedInAppProducts the product ids of the owned managed items
     */
    void onQueryInventoryForManagedItemsFinished(List<String> purchasedInAppProducts);

    /**
     * @param purchasedProductIdsMap product id to order id of each owned subscription
     */
    void onQueryInventoryForSubscriptionsFinished(Map<String, String> purchasedProductIdsMap);
}
