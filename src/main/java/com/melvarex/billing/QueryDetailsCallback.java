package com.melvarex.billing;

import java.util.List;

/**
 * Receives the store details (price, type, trial period) of the queried product ids.
 */
public interface QueryDetailsCallback {

    /**
     * @param subscriptions true for the answer to a subscriptions query, false for in-app items
     */
    void onQueryProductIdDetailsResponse(boolean subscriptions, List<AvailableForPurchaseItem> productDetailsList);
}
