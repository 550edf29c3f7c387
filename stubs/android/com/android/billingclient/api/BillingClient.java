package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play Billing: the BillingClient of billing library 3.x, with only the members
 * the app calls. Play's billing service cannot be had here, so this stand-in answers as a store
 * account that has paid for nothing: no product is owned, the purchase history is empty, and every
 * purchase flow ends unpaid (USER_CANCELED through the {@link PurchasesUpdatedListener}). Prices,
 * subscription periods and trial periods come from the small product list below. Only a test's own
 * call to {@link Testing#grantPurchase(String, String, String, String)} can mark a purchase as made.
 * <p>
 * As in the real library, every listener is called on the main thread.
 */
public class BillingClient {

    /**
     * Stand-in for Google Play Billing: the product types of billing library 3.x.
     */
    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    /**
     * Stand-in for Google Play Billing: the response codes of billing library 3.x.
     */
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    // MARK: - Product list of the stand-in store

    /**
     * The products the stand-in store sells, by product id. An id missing here is unknown to the
     * store: it gets no details, so it cannot be bought.
     */
    private static final Map<String, SkuDetails> PRODUCTS = new LinkedHashMap<>();

    static {
        // The product ids of the kiosk stand-in's data (stubs/kiosk/data).
        // Single issues (managed in-app products).
        addProduct("com.melvarex.myguitarmag.issue41", SkuType.INAPP, "5,99 €", "", "");
        addProduct("com.melvarex.myguitarmag.issue42", SkuType.INAPP, "5,99 €", "", "");
        addProduct("com.melvarex.myguitarmag.issue43", SkuType.INAPP, "5,99 €", "", "");
        addProduct("com.melvarex.myguitarmag.special1", SkuType.INAPP, "7,99 €", "", "");
        // Single articles (consumable in-app products).
        addProduct("com.melvarex.myguitarmag.article.news2", SkuType.INAPP, "0,99 €", "", "");
        // Store subscriptions.
        addProduct("com.melvarex.myguitarmag.sub.weekly", SkuType.SUBS, "1,49 €", "P1W", "");
        addProduct("com.melvarex.myguitarmag.sub.monthly", SkuType.SUBS, "4,99 €", "P1M", "P7D");
        addProduct("com.melvarex.myguitarmag.sub.yearly", SkuType.SUBS, "47,99 €", "P1Y", "");
    }

    private static void addProduct(String sku, String type, String price, String subscriptionPeriod, String freeTrialPeriod) {
        PRODUCTS.put(sku, new SkuDetails(sku, type, price, subscriptionPeriod, freeTrialPeriod));
    }

    // MARK: - State of the stand-in store account (shared by every client, like a Play account)

    private static final Object LOCK = new Object();
    /** Owned purchases by type, then by product id. Empty until a test grants one. */
    private static final Map<String, Map<String, Purchase>> OWNED_PURCHASES = new HashMap<>();
    /** Latest purchase of each product by type, then by product id, consumed ones included. */
    private static final Map<String, Map<String, PurchaseHistoryRecord>> PURCHASE_HISTORY = new HashMap<>();
    /** Connected clients, which receive the purchases granted by a test. */
    private static final List<BillingClient> CONNECTED_CLIENTS = new ArrayList<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Stand-in for Google Play Billing: the builder of billing library 3.x.
     */
    public static final class Builder {

        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    // MARK: - Connection

    /**
     * The stand-in store is always reachable: the setup finishes with OK on the main thread.
     */
    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> {
            ready = true;
            synchronized (LOCK) {
                if (!CONNECTED_CLIENTS.contains(this)) {
                    CONNECTED_CLIENTS.add(this);
                }
            }
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
        synchronized (LOCK) {
            CONNECTED_CLIENTS.remove(this);
        }
    }

    // MARK: - Queries

    /**
     * Answers synchronously from the stand-in account: the owned purchases of the given type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"), null);
        }
        synchronized (LOCK) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""),
                    new ArrayList<>(typeMap(OWNED_PURCHASES, skuType).values()));
        }
    }

    /**
     * Gives the details of the requested products that the product list holds with that type.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!ready) {
            mainHandler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"), null));
            return;
        }
        final List<SkuDetails> skuDetailsList = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            SkuDetails skuDetails = PRODUCTS.get(sku);
            if (skuDetails != null && skuDetails.getType().equals(params.getSkuType())) {
                skuDetailsList.add(skuDetails);
            }
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), skuDetailsList));
    }

    /**
     * The latest purchase of each product of that type; empty unless a test granted one.
     */
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        if (!ready) {
            mainHandler.post(() -> listener.onPurchaseHistoryResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"), null));
            return;
        }
        final List<PurchaseHistoryRecord> records;
        synchronized (LOCK) {
            records = new ArrayList<>(typeMap(PURCHASE_HISTORY, skuType).values());
        }
        mainHandler.post(() -> listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), records));
    }

    // MARK: - Purchase flow

    /**
     * No payment can be made here: the flow ends on the main thread through the
     * {@link PurchasesUpdatedListener} with ITEM_ALREADY_OWNED for an owned product, otherwise
     * with USER_CANCELED. The returned result only says whether the flow could start.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
        }
        final SkuDetails skuDetails = params.getSkuDetails();
        if (skuDetails == null || PRODUCTS.get(skuDetails.getSku()) == null) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "Unknown product");
        }
        final boolean owned;
        synchronized (LOCK) {
            owned = typeMap(OWNED_PURCHASES, skuDetails.getType()).containsKey(skuDetails.getSku());
        }
        mainHandler.post(() -> {
            if (owned) {
                purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned"), null);
            } else {
                purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "No payment in the stand-in store"), null);
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        final Purchase purchase = findOwnedPurchase(params.getPurchaseToken());
        if (purchase != null) {
            purchase.setAcknowledged();
        }
        final int responseCode = purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result(responseCode, "")));
    }

    /**
     * A consumed product is no longer owned; it stays in the purchase history.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        final String purchaseToken = params.getPurchaseToken();
        boolean consumed = false;
        synchronized (LOCK) {
            Map<String, Purchase> inAppPurchases = typeMap(OWNED_PURCHASES, SkuType.INAPP);
            for (Map.Entry<String, Purchase> entry : inAppPurchases.entrySet()) {
                if (entry.getValue().getPurchaseToken().equals(purchaseToken)) {
                    inAppPurchases.remove(entry.getKey());
                    consumed = true;
                    break;
                }
            }
        }
        final int responseCode = consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mainHandler.post(() -> listener.onConsumeResponse(result(responseCode, ""), purchaseToken));
    }

    // MARK: - Helpers

    private static Purchase findOwnedPurchase(String purchaseToken) {
        synchronized (LOCK) {
            for (Map<String, Purchase> purchases : OWNED_PURCHASES.values()) {
                for (Purchase purchase : purchases.values()) {
                    if (purchase.getPurchaseToken().equals(purchaseToken)) {
                        return purchase;
                    }
                }
            }
        }
        return null;
    }

    private static <T> Map<String, T> typeMap(Map<String, Map<String, T>> byType, String skuType) {
        Map<String, T> map = byType.get(skuType);
        if (map == null) {
            map = new LinkedHashMap<>();
            byType.put(skuType, map);
        }
        return map;
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    // MARK: - Test-only

    /**
     * TEST-ONLY. The app never calls this class; only a test may, to play a user who paid.
     */
    public static final class Testing {

        private Testing() {
        }

        /**
         * TEST-ONLY: marks a purchase of the product as made, as if the user had paid for it in
         * the store. The purchase becomes owned (returned by queryPurchases, until consumed), it
         * goes into the purchase history, and it is delivered on the main thread with OK to the
         * {@link PurchasesUpdatedListener} of every connected client, as Play does for a purchase
         * completed outside a flow. A subscription is auto-renewing.
         * <p>
         * The kiosk stand-in verifies a restored purchase by its token (stubs/kiosk/data/
         * purchases.json): give one of its tokens and order ids for a purchase it should know.
         *
         * @param sku           the product id
         * @param skuType       {@link SkuType#INAPP} or {@link SkuType#SUBS}
         * @param purchaseToken the store's token of this purchase
         * @param orderId       the store's order id of this purchase
         * @return the purchase made
         */
        public static Purchase grantPurchase(String sku, String skuType, String purchaseToken, String orderId) {
            final Purchase purchase;
            final List<BillingClient> clients;
            synchronized (LOCK) {
                long now = System.currentTimeMillis();
                purchase = new Purchase(sku, orderId, purchaseToken, now, SkuType.SUBS.equals(skuType));
                typeMap(OWNED_PURCHASES, skuType).put(sku, purchase);
                typeMap(PURCHASE_HISTORY, skuType).put(sku, new PurchaseHistoryRecord(sku, purchaseToken, now));
                clients = new ArrayList<>(CONNECTED_CLIENTS);
            }
            for (BillingClient client : clients) {
                client.mainHandler.post(() -> client.purchasesUpdatedListener.onPurchasesUpdated(
                        result(BillingResponseCode.OK, ""), Collections.singletonList(purchase)));
            }
            return purchase;
        }
    }
}
