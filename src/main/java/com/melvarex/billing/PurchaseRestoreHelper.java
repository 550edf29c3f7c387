/*
 * Restores a user's Google Play purchases by reading the billing client's purchase history and
 * having a web service verify it. The Runnable from getPurchaseHistoryQuery queries in-app
 * history, then subscription history. It turns each record into a productId/purchaseToken object
 * and splits each list into chunks of five. The chunks are posted one request at a time, in-app
 * first and then subscriptions. Each response callback adds its results to shared lists, advances
 * its counter and sends the next chunk. After the last chunk, or when there is no history at all,
 * the registered callback gets both lists; a service or network error reports a failure and sends
 * nothing further.
 */
package com.melvarex.billing;

import android.content.Context;
import android.content.ContextWrapper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ContextWrapper so getBaseContext serves the reachability check and getApplicationContext
 * serves the web service builder.
 */
public class PurchaseRestoreHelper extends ContextWrapper {

    // The index of the LAST JSONArray that have been sent for the in-app purchase verification.
    private int inAppChunkCounter;
    // The index of the LAST JSONArray that have been sent for the subscription purchase verification.
    private int subscriptionChunkCounter;
    /**
     * Handles the response for one in-app chunk by appending each string of its "products" array
     * to productIds, then moves the chain on.
     */
    private final WebserviceProxy.WebserviceProxyCallback inAppRequestCallback = new WebserviceProxy.WebserviceProxyCallback() {

        @Override
        public void onJSONObjectReturned(int requestCode, boolean fromCache, JSONObject jsonObject) {
            if (!jsonObject.has("products")) return;

            // A malformed entry stops reading the rest of this chunk, but the ids already added
            // stay and the chain still advances below.
            try {
                JSONArray jsonProducts = jsonObject.getJSONArray("products");
                for (int i = 0; i < jsonProducts.length(); i++) {
                    productIds.add(jsonProducts.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The counter held the chunk just answered, so incrementing it names the next one;
            // with 3 in-app chunks, the responses to 0 and 1 send 1 and 2, and after chunk 2 the
            // counter is 3, so control falls through to subscriptions or to finishing.
            inAppChunkCounter++;
            if (inAppChunkCounter < inAppChunkJsonArrays.size()) {
                requestInAppVerificationAtChunkIndex(inAppChunkCounter);
            } else if (!subscriptionsChunkJsonArrays.isEmpty()) {
                // Hands over to the subscription stage, whose counter was already reset to 0 by
                // requestPurchaseHistoryVerification.
                requestSubscriptionVerificationAtChunkIndex(0);
            } else if (restorePurchaseCallbackWeakReference.get() != null) {
                // The listener receives the accumulator fields themselves, not copies, and they
                // are cleared at the start of the next verification run.
                restorePurchaseCallbackWeakReference.get().onRestorePurchasesFinished(purchasedSubscriptions, productIds);
            }
        }

        @Override
        public void onServiceError(int requestCode, JSONObject jsonObject) {
            // Failure codes match reportRestorePurchaseFailed: BILLING_ERROR_DEFAULT for a service
            // error, BILLING_NETWORK_ERROR for a network error.
            if (restorePurchaseCallbackWeakReference.get() != null) {
                restorePurchaseCallbackWeakReference.get()
                        .onRestorePurchasesFailed(GenericConst.BILLING_ERROR_DEFAULT);
            }
        }

        @Override
        public void onNetworkError(int requestCode, int responseCode) {
            if (restorePurchaseCallbackWeakReference.get() != null) {
                restorePurchaseCallbackWeakReference.get()
                        .onRestorePurchasesFailed(GenericConst.BILLING_NETWORK_ERROR);
            }
        }
    };
    /**
     * Handles the response for one subscription chunk by building a PurchasedSubscription from
     * each entry's productId, orderId, startDate, endDate and autoRenewing values.
     */
    private final WebserviceProxy.WebserviceProxyCallback subscriptionRequestCallback = new WebserviceProxy.WebserviceProxyCallback() {

        @Override
        public void onJSONObjectReturned(int requestCode, boolean fromCache, JSONObject jsonObject) {
            if (!jsonObject.has("subscriptions")) return;

            try {
                JSONArray jsonSubscriptions = jsonObject.getJSONArray("subscriptions");
                for (int i = 0; i < jsonSubscriptions.length(); i++) {
                    JSONObject jsonSubscription = jsonSubscriptions.getJSONObject(i);
                    // getString and getBoolean throw when a key is missing, which ends the loop
                    // for this chunk while keeping the subscriptions already added.
                    PurchasedSubscription subscription = new PurchasedSubscription(jsonSubscription.getString("productId"),
                            jsonSubscription.getString("orderId"),
                            jsonSubscription.getString("startDate"),
                            jsonSubscription.getString("endDate"),
                            jsonSubscription.getBoolean("autoRenewing"));
                    purchasedSubscriptions.add(subscription);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Subscriptions are the last stage, so once their chunks run out the listener is given
            // both accumulated lists.
            subscriptionChunkCounter++;
            if (subscriptionChunkCounter < subscriptionsChunkJsonArrays.size()) {
                requestSubscriptionVerificationAtChunkIndex(subscriptionChunkCounter);
            } else if (restorePurchaseCallbackWeakReference.get() != null) {
                restorePurchaseCallbackWeakReference.get().onRestorePurchasesFinished(purchasedSubscriptions, productIds);
            }
        }

        @Override
        public void onServiceError(int requestCode, JSONObject jsonObject) {
            if (restorePurchaseCallbackWeakReference.get() != null) {
                restorePurchaseCallbackWeakReference.get()
                        .onRestorePurchasesFailed(GenericConst.BILLING_ERROR_DEFAULT);
            }
        }

        @Override
        public void onNetworkError(int requestCode, int responseCode) {
            if (restorePurchaseCallbackWeakReference.get() != null) {
                restorePurchaseCallbackWeakReference.get()
                        .onRestorePurchasesFailed(GenericConst.BILLING_NETWORK_ERROR);
            }
        }
    };

    /**
     * Starts as an empty reference, so every report is skipped until setRestorePurchaseCallback is
     * called; the listener is held weakly, and once collected its results are dropped without
     * notice.
     */
    private WeakReference<RestorePurchaseCallback> restorePurchaseCallbackWeakReference = new WeakReference<>(null);
    /**
     * Chunk lists are rebuilt by fillSmallJsonArraysFromOrigin on each query and read by the
     * counters' indices.
     */
    private final List<JSONArray> inAppChunkJsonArrays = new ArrayList<>();
    private final List<JSONArray> subscriptionsChunkJsonArrays = new ArrayList<>();
    /**
     * Accumulators filled by the response callbacks across all chunks of one run.
     */
    private final List<String> productIds = new ArrayList<>();
    private final List<PurchasedSubscription> purchasedSubscriptions = new ArrayList<>();

    public PurchaseRestoreHelper(Context baseContext) {
        super(baseContext);
    }

    public void setRestorePurchaseCallback(RestorePurchaseCallback restorePurchaseCallback) {
        restorePurchaseCallbackWeakReference = new WeakReference<>(restorePurchaseCallback);
    }

    /**
     * Nothing is queried until the returned Runnable runs, so the billing client must be ready by
     * then.
     */
    public Runnable getPurchaseHistoryQuery(BillingClient billingClient) {
        return () -> billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, (billingResult, purchasesList) -> {
            int responseCode = billingResult.getResponseCode();
            // Only these two codes abort; any other non-OK code leaves the in-app list empty and
            // the run continues with subscriptions.
            if (responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
                    || responseCode == BillingClient.BillingResponseCode.ERROR) {
                reportRestorePurchaseFailed();
                return;
            }

            final JSONArray inAppPurchases = new JSONArray();
            if (responseCode == BillingClient.BillingResponseCode.OK &&
                    purchasesList != null) {
                for (PurchaseHistoryRecord record : purchasesList) {
                    try {
                        inAppPurchases.put(getPurchaseDataJsonObject(record));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The subscription query is nested so it starts only after the in-app results are in;
            // its own non-OK codes are not reported and just give an empty list.
            billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, (subscriptionsResult, purchaseHistoryRecords) -> {
                final JSONArray subscriptions = new JSONArray();
                if (subscriptionsResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                        purchaseHistoryRecords != null) {
                    for (PurchaseHistoryRecord record : purchaseHistoryRecords) {
                        try {
                            subscriptions.put(getPurchaseDataJsonObject(record));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // With no history of either kind, the listener gets fresh empty lists and the web
                // service is never called.
                if (inAppPurchases.length() <= 0 && subscriptions.length() <= 0) {
                    if (restorePurchaseCallbackWeakReference.get() != null) {
                        restorePurchaseCallbackWeakReference.get()
                                .onRestorePurchasesFinished(new ArrayList<>(), new ArrayList<>());
                    }
                    return;
                }

                // An empty origin gives an empty chunk list, which
                // requestPurchaseHistoryVerification and the in-app callback skip when choosing
                // the next stage.
                fillSmallJsonArraysFromOrigin(inAppChunkJsonArrays, inAppPurchases);
                fillSmallJsonArraysFromOrigin(subscriptionsChunkJsonArrays, subscriptions);

                requestPurchaseHistoryVerification();
            });
        });
    }

    private JSONObject getPurchaseDataJsonObject(PurchaseHistoryRecord purchase) throws JSONException {
        JSONObject jsonPurchase = new JSONObject();
        jsonPurchase.put("productId", purchase.getSku());
        jsonPurchase.put("purchaseToken", purchase.getPurchaseToken());
        return jsonPurchase;
    }

    // Splits the origin array into chunks of 5 purchases each.
    private void fillSmallJsonArraysFromOrigin(List<JSONArray> smallChunkJsonArrays, JSONArray originJsonArray) {
        // Clears chunks left over from an earlier run, so they are not sent again.
        if (!smallChunkJsonArrays.isEmpty()) {
            smallChunkJsonArrays.clear();
        }

        for (int i = 0; i < originJsonArray.length(); i++) {
            try {
                // Example with 12 purchases: indices 0, 5 and 10 open new chunks, giving sizes 5,
                // 5 and 2, and index 7 goes to chunk 7 / 5 = 1; the chunk is added before
                // getJSONObject so i / 5 stays valid even if that read throws.
                if (i % 5 == 0) {
                    smallChunkJsonArrays.add(new JSONArray());
                }

                JSONObject jsonObject = originJsonArray.getJSONObject(i);
                smallChunkJsonArrays.get(i / 5).put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports BILLING_NETWORK_ERROR when the network is unreachable, otherwise
     * BILLING_ERROR_DEFAULT.
     */
    private void reportRestorePurchaseFailed() {
        int reason = GenericConst.BILLING_ERROR_DEFAULT;
        // Reachability is checked at the moment of failure, so it decides which reason the
        // listener sees.
        if (!Utils.isNetworkReachable(getBaseContext())) {
            reason = GenericConst.BILLING_NETWORK_ERROR;
        }

        if (restorePurchaseCallbackWeakReference.get() != null) {
            restorePurchaseCallbackWeakReference.get().onRestorePurchasesFailed(reason);
        }
    }

    /**
     * Resets both accumulators and counters so each run starts from chunk 0 with empty results.
     */
    private void requestPurchaseHistoryVerification() {
        if (!productIds.isEmpty()) {
            productIds.clear();
        }

        if (!purchasedSubscriptions.isEmpty()) {
            purchasedSubscriptions.clear();
        }

        inAppChunkCounter = 0;
        subscriptionChunkCounter = 0;

        // Starts with in-app chunks when there are any, otherwise goes straight to subscriptions.
        if (!inAppChunkJsonArrays.isEmpty()) {
            requestInAppVerificationAtChunkIndex(0);
        } else if (!subscriptionsChunkJsonArrays.isEmpty()) {
            requestSubscriptionVerificationAtChunkIndex(0);
        }
    }

    private void requestInAppVerificationAtChunkIndex(int index) {
        Map<String, String> parameters = new HashMap<>();
        String jsonPurchasesData = inAppChunkJsonArrays.get(index).toString();
        // Sends the chunk as JSON text in the "inAppsHistory" form parameter, for example
        // [{"productId":...,"purchaseToken":...}].
        parameters.put("inAppsHistory", jsonPurchasesData);

        callWebserviceWithParams(parameters, inAppRequestCallback);
    }

    private void requestSubscriptionVerificationAtChunkIndex(int index) {
        Map<String, String> parameters = new HashMap<>();
        String jsonPurchasesData = subscriptionsChunkJsonArrays.get(index).toString();
        // Subscription chunks use the "subsHistory" parameter name instead.
        parameters.put("subsHistory", jsonPurchasesData);

        callWebserviceWithParams(parameters, subscriptionRequestCallback);
    }

    private void callWebserviceWithParams(Map<String, String> parameters, WebserviceProxy.WebserviceProxyCallback callback) {
        // Both stages call the same restore URL; the parameter name distinguishes them and the
        // given callback receives the response.
        new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(), AppParameters.GOOGLE_PURCHASE_RESTORE_URL)
                .withParameters(parameters)
                .responseCallback(callback)
                .build()
                .callWebservice();
    }

}
