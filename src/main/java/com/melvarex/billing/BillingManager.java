package com.melvarex.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The app's link to Google Play Billing. It connects the billing client, reads the products and
 * subscriptions the store account owns, queries prices and trial periods, runs purchase flows and
 * acknowledges (managed items, subscriptions) or consumes (consumable items) what was paid, and
 * restores the purchase history through {@link PurchaseRestoreHelper}.
 * <p>
 * Every request waits for the connection: a request made before {@link #startBillingSetup()} or
 * while disconnected is queued and runs once the client is ready; if the connection fails, the
 * request reports its failure instead. All work and every callback run on the main thread. A
 * product is reported as bought only after the store answered PURCHASED and the purchase was
 * acknowledged or consumed.
 */
public class BillingManager {

    private final Activity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchaseRestoreHelper purchaseRestoreHelper;

    private BillingClient billingClient;
    private volatile boolean isBillingReady;
    private boolean isConnecting;
    private final List<ServiceRequest> pendingServiceRequests = new ArrayList<>();

    /**
     * The purchases asked for in this session, by product id, so that a paid purchase can be
     * matched with its content id and type. An entry stays until its purchase is paid: a payment
     * that completes after the flow (a pending payment) still arrives through the listener.
     */
    private final Map<String, PendingPurchase> pendingPurchasesMap = new HashMap<>();
    /**
     * Product details seen in earlier queries, by product id. They give the type of a purchase
     * that arrives outside a flow of this app (for example a payment that completed later).
     */
    private final Map<String, SkuDetails> knownSkuDetailsMap = new HashMap<>();

    private WeakReference<BillingInventoryCallback> billingInventoryCallbackWeakReference = new WeakReference<>(null);
    private WeakReference<QueryDetailsCallback> queryDetailsCallbackWeakReference = new WeakReference<>(null);
    private WeakReference<BillingPurchaseCallback> billingPurchaseCallbackWeakReference = new WeakReference<>(null);
    private WeakReference<RestorePurchaseCallback> restorePurchaseCallbackWeakReference = new WeakReference<>(null);

    public BillingManager(Activity activity) {
        this.activity = activity;
        this.purchaseRestoreHelper = new PurchaseRestoreHelper(activity.getApplicationContext());
    }

    // MARK: - Callbacks

    public void setBillingInventoryCallback(BillingInventoryCallback billingInventoryCallback) {
        this.billingInventoryCallbackWeakReference = new WeakReference<>(billingInventoryCallback);
    }

    public void setQueryPricesCallback(QueryDetailsCallback queryDetailsCallback) {
        this.queryDetailsCallbackWeakReference = new WeakReference<>(queryDetailsCallback);
    }

    public void setBillingCallback(BillingPurchaseCallback billingPurchaseCallback) {
        this.billingPurchaseCallbackWeakReference = new WeakReference<>(billingPurchaseCallback);
    }

    /**
     * The restore results come from {@link PurchaseRestoreHelper}, which receives the same
     * callback.
     */
    public void setRestorePurchaseCallback(RestorePurchaseCallback restorePurchaseCallback) {
        this.restorePurchaseCallbackWeakReference = new WeakReference<>(restorePurchaseCallback);
        purchaseRestoreHelper.setRestorePurchaseCallback(restorePurchaseCallback);
    }

    // MARK: - Set-up and state

    /**
     * Builds the billing client and connects it. Requests queued before this call run once the
     * connection is ready.
     */
    public void startBillingSetup() {
        runOnMainThread(() -> {
            if (billingClient == null) {
                billingClient = BillingClient.newBuilder(activity)
                        .setListener(purchasesUpdatedListener)
                        .enablePendingPurchases()
                        .build();
            }
            startServiceConnection();
        });
    }

    public boolean isBillingReady() {
        return isBillingReady;
    }

    /**
     * Ends the connection. Queued requests are dropped.
     */
    public void destroy() {
        runOnMainThread(() -> {
            pendingServiceRequests.clear();
            pendingPurchasesMap.clear();
            isBillingReady = false;
            if (billingClient != null) {
                billingClient.endConnection();
                billingClient = null;
            }
        });
    }

    private void startServiceConnection() {
        if (isConnecting) {
            return;
        }
        isConnecting = true;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                isConnecting = false;
                isBillingReady = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;

                List<ServiceRequest> serviceRequests = new ArrayList<>(pendingServiceRequests);
                pendingServiceRequests.clear();
                for (ServiceRequest serviceRequest : serviceRequests) {
                    if (isBillingReady) {
                        serviceRequest.request.run();
                    } else {
                        serviceRequest.onServiceUnavailable.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The next request connects again.
                isConnecting = false;
                isBillingReady = false;
            }
        });
    }

    /**
     * Runs the request on the main thread once the client is connected.
     *
     * @param onServiceUnavailable runs instead when the connection fails
     */
    private void executeServiceRequest(Runnable request, Runnable onServiceUnavailable) {
        runOnMainThread(() -> {
            if (billingClient != null && billingClient.isReady()) {
                request.run();
                return;
            }
            pendingServiceRequests.add(new ServiceRequest(request, onServiceUnavailable));
            // Without a client the set-up has not started yet; it runs the queue when it does.
            if (billingClient != null) {
                startServiceConnection();
            }
        });
    }

    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    // MARK: - Inventory (what the store account owns)

    /**
     * Reports the product ids of the paid in-app purchases. Nothing is reported when the store
     * cannot answer.
     */
    public void queryManagedPurchasesFromCache() {
        executeServiceRequest(() -> {
            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            if (purchasesResult.getBillingResult().getResponseCode() != BillingClient.BillingResponseCode.OK
                    || purchasesResult.getPurchasesList() == null) {
                return;
            }

            List<String> purchasedInAppProducts = new ArrayList<>();
            for (Purchase purchase : purchasesResult.getPurchasesList()) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    purchasedInAppProducts.add(purchase.getSku());
                }
            }

            if (billingInventoryCallbackWeakReference.get() != null) {
                billingInventoryCallbackWeakReference.get().onQueryInventoryForManagedItemsFinished(purchasedInAppProducts);
            }
        }, () -> { });
    }

    /**
     * Reports the paid subscriptions as product id → order id. Nothing is reported when the
     * store cannot answer, so an unanswered query never looks like an empty inventory.
     */
    public void querySubPurchasesFromCache() {
        executeServiceRequest(() -> {
            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
            if (purchasesResult.getBillingResult().getResponseCode() != BillingClient.BillingResponseCode.OK
                    || purchasesResult.getPurchasesList() == null) {
                return;
            }

            Map<String, String> purchasedProductIdsMap = new LinkedHashMap<>();
            for (Purchase purchase : purchasesResult.getPurchasesList()) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    purchasedProductIdsMap.put(purchase.getSku(), purchase.getOrderId());
                }
            }

            if (billingInventoryCallbackWeakReference.get() != null) {
                billingInventoryCallbackWeakReference.get().onQueryInventoryForSubscriptionsFinished(purchasedProductIdsMap);
            }
        }, () -> { });
    }

    // MARK: - Product details (prices, trial periods)

    public void queryInAppItemsDetails(List<String> productIds) {
        queryProductDetails(BillingClient.SkuType.INAPP, productIds);
    }

    public void querySubscriptionsDetails(List<String> productIds) {
        queryProductDetails(BillingClient.SkuType.SUBS, productIds);
    }

    /**
     * Always answers, with an empty list when the store cannot. Products the store does not know
     * are left out.
     */
    private void queryProductDetails(String skuType, List<String> productIds) {
        final List<String> requestedProductIds = new ArrayList<>(productIds);
        executeServiceRequest(() -> {
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(requestedProductIds)
                    .setType(skuType)
                    .build();
            billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
                List<AvailableForPurchaseItem> availableItems = new ArrayList<>();
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        knownSkuDetailsMap.put(skuDetails.getSku(), skuDetails);

                        AvailableForPurchaseItem item = new AvailableForPurchaseItem(skuDetails.getSku());
                        item.setPrice(skuDetails.getPrice());
                        item.setPurchaseItemType(skuDetails.getType());
                        // Without a trial the store gives an empty period: the item keeps 0 days.
                        if (!TextUtils.isEmpty(skuDetails.getFreeTrialPeriod())) {
                            item.setTrialPeriodString(skuDetails.getFreeTrialPeriod());
                        }
                        availableItems.add(item);
                    }
                }
                reportProductDetails(skuType, availableItems);
            });
        }, () -> reportProductDetails(skuType, new ArrayList<>()));
    }

    private void reportProductDetails(String skuType, List<AvailableForPurchaseItem> availableItems) {
        if (queryDetailsCallbackWeakReference.get() != null) {
            queryDetailsCallbackWeakReference.get().onQueryProductIdDetailsResponse(BillingClient.SkuType.SUBS.equals(skuType), availableItems);
        }
    }

    // MARK: - Purchases

    /**
     * Starts the store's purchase flow for the product. The product details are fetched first,
     * since the flow needs them.
     *
     * @param contentId the issue or article unlocked by the purchase; reported back on success
     */
    public void purchaseItem(String contentId, String productId, PurchaseItemType purchaseItemType) {
        final String skuType = purchaseItemType == PurchaseItemType.SUBSCRIPTION
                ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;

        executeServiceRequest(() -> {
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(Collections.singletonList(productId))
                    .setType(skuType)
                    .build();
            billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    reportPurchaseFailure(billingResult.getResponseCode());
                    return;
                }

                SkuDetails productDetails = null;
                if (skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        if (TextUtils.equals(skuDetails.getSku(), productId)) {
                            productDetails = skuDetails;
                        }
                    }
                }
                // The client may have been destroyed while the details were on their way.
                if (productDetails == null || billingClient == null) {
                    reportPurchaseFailure(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
                    return;
                }

                knownSkuDetailsMap.put(productId, productDetails);
                pendingPurchasesMap.put(productId, new PendingPurchase(contentId, purchaseItemType, productDetails));

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(productDetails)
                        .build();
                BillingResult launchResult = billingClient.launchBillingFlow(activity, billingFlowParams);
                if (launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    reportPurchaseFailure(launchResult.getResponseCode());
                }
            });
        }, () -> reportPurchaseFailure(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE));
    }

    public void purchaseSubscription(String productId) {
        purchaseItem(null, productId, PurchaseItemType.SUBSCRIPTION);
    }

    /**
     * The end of a purchase flow, or a purchase completed outside one.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
            return;
        }

        reportPurchaseFailure(billingResult.getResponseCode());
    };

    /**
     * Only a PURCHASED purchase is handled: a pending payment is not granted. A purchase that was
     * neither asked for in this session nor is of a product seen in a query is left to the
     * restore.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }

        final String contentId;
        final PurchaseItemType purchaseItemType;
        final SkuDetails skuDetails;

        PendingPurchase pendingPurchase = pendingPurchasesMap.remove(purchase.getSku());
        if (pendingPurchase != null) {
            contentId = pendingPurchase.contentId;
            purchaseItemType = pendingPurchase.purchaseItemType;
            skuDetails = pendingPurchase.skuDetails;
        } else {
            skuDetails = knownSkuDetailsMap.get(purchase.getSku());
            if (skuDetails == null) {
                return;
            }
            // Consumable items are bought only through purchaseItem, so an in-app product that
            // was not asked for is a managed item.
            contentId = "";
            purchaseItemType = BillingClient.SkuType.SUBS.equals(skuDetails.getType())
                    ? PurchaseItemType.SUBSCRIPTION : PurchaseItemType.MANAGED;
        }

        if (billingPurchaseCallbackWeakReference.get() != null) {
            billingPurchaseCallbackWeakReference.get().onVerificationStarted();
        }

        if (purchaseItemType == PurchaseItemType.CONSUMABLE) {
            consumePurchase(purchase, contentId);
        } else if (purchase.isAcknowledged()) {
            reportPurchaseSuccess(purchase, contentId, purchaseItemType, skuDetails);
        } else {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.acknowledgePurchase(params, billingResult -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    reportPurchaseSuccess(purchase, contentId, purchaseItemType, skuDetails);
                } else {
                    reportPurchaseFailure(billingResult.getResponseCode());
                }
            });
        }
    }

    private void consumePurchase(Purchase purchase, String contentId) {
        ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.consumeAsync(params, (billingResult, purchaseToken) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                reportPurchaseFailure(billingResult.getResponseCode());
                return;
            }
            if (billingPurchaseCallbackWeakReference.get() != null) {
                billingPurchaseCallbackWeakReference.get().onConsumptionFinished(contentId);
            }
        });
    }

    private void reportPurchaseSuccess(Purchase purchase, String contentId, PurchaseItemType purchaseItemType, SkuDetails skuDetails) {
        if (billingPurchaseCallbackWeakReference.get() == null) {
            return;
        }
        if (purchaseItemType == PurchaseItemType.SUBSCRIPTION) {
            billingPurchaseCallbackWeakReference.get().onSubscribedForAPeriod(getPurchasedSubscription(purchase, skuDetails));
        } else {
            billingPurchaseCallbackWeakReference.get().onItemPurchaseSuccess(contentId, purchase.getSku());
        }
    }

    /**
     * The subscription runs from the purchase day for its free trial period if it has one,
     * otherwise for one billing period. A renewal is picked up later by the inventory check,
     * which restores the history from the server once this end date has passed.
     */
    private PurchasedSubscription getPurchasedSubscription(Purchase purchase, SkuDetails skuDetails) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(GenericConst.SOURCE_DATE_FORMAT, Locale.US);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(purchase.getPurchaseTime());
        String startDate = dateFormat.format(calendar.getTime());

        String period = !TextUtils.isEmpty(skuDetails.getFreeTrialPeriod())
                ? skuDetails.getFreeTrialPeriod() : skuDetails.getSubscriptionPeriod();
        addPeriodToCalendar(calendar, period);
        String endDate = dateFormat.format(calendar.getTime());

        return new PurchasedSubscription(purchase.getSku(), purchase.getOrderId(), startDate, endDate, purchase.isAutoRenewing());
    }

    /**
     * Adds an ISO 8601 period of years, months, weeks and days, such as "P1Y" or "P1M15D".
     */
    private static void addPeriodToCalendar(Calendar calendar, String period) {
        if (TextUtils.isEmpty(period)) {
            return;
        }
        StringBuilder value = new StringBuilder();
        for (char c : period.replace("P", "").toCharArray()) {
            if (Character.isDigit(c)) {
                value.append(c);
                continue;
            }
            int amount = value.length() > 0 ? Integer.parseInt(value.toString()) : 0;
            value.setLength(0);
            if (c == 'Y') {
                calendar.add(Calendar.YEAR, amount);
            } else if (c == 'M') {
                calendar.add(Calendar.MONTH, amount);
            } else if (c == 'W') {
                calendar.add(Calendar.DAY_OF_MONTH, amount * 7);
            } else if (c == 'D') {
                calendar.add(Calendar.DAY_OF_MONTH, amount);
            }
        }
    }

    /**
     * A flow the user cancelled is not a failure and reports nothing. The other answers give
     * {@link GenericConst#BILLING_ERROR_ALREADY_OWNED}, {@link GenericConst#BILLING_NETWORK_ERROR}
     * when the network is down, or {@link GenericConst#BILLING_ERROR_DEFAULT}.
     */
    private void reportPurchaseFailure(int responseCode) {
        if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            return;
        }

        int errorCode = GenericConst.BILLING_ERROR_DEFAULT;
        if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            errorCode = GenericConst.BILLING_ERROR_ALREADY_OWNED;
        } else if (!Utils.isNetworkReachable(activity.getApplicationContext())) {
            errorCode = GenericConst.BILLING_NETWORK_ERROR;
        }

        if (billingPurchaseCallbackWeakReference.get() != null) {
            billingPurchaseCallbackWeakReference.get().onPurchaseFailure(errorCode);
        }
    }

    // MARK: - Restore

    /**
     * Reads the store's purchase history and has the server verify it (see
     * {@link PurchaseRestoreHelper}). The result goes to the restore callback.
     */
    public void queryPurchaseHistory() {
        executeServiceRequest(() -> purchaseRestoreHelper.getPurchaseHistoryQuery(billingClient).run(), () -> {
            if (restorePurchaseCallbackWeakReference.get() != null) {
                restorePurchaseCallbackWeakReference.get().onRestorePurchasesFailed(
                        Utils.isNetworkReachable(activity.getApplicationContext())
                                ? GenericConst.BILLING_ERROR_DEFAULT : GenericConst.BILLING_NETWORK_ERROR);
            }
        });
    }

    // MARK: - Value classes

    /**
     * A request waiting for the connection.
     */
    private static class ServiceRequest {
        final Runnable request;
        final Runnable onServiceUnavailable;

        ServiceRequest(Runnable request, Runnable onServiceUnavailable) {
            this.request = request;
            this.onServiceUnavailable = onServiceUnavailable;
        }
    }

    /**
     * A purchase asked for, not paid yet.
     */
    private static class PendingPurchase {
        final String contentId;
        final PurchaseItemType purchaseItemType;
        final SkuDetails skuDetails;

        PendingPurchase(String contentId, PurchaseItemType purchaseItemType, SkuDetails skuDetails) {
            this.contentId = contentId;
            this.purchaseItemType = purchaseItemType;
            this.skuDetails = skuDetails;
        }
    }
}
