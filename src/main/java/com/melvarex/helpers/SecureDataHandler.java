package com.melvarex.helpers;

import android.text.TextUtils;

import com.melvarex.billing.PurchasedSubscription;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CorporateData;
import com.melvarex.model.EditorSubscription;
import com.melvarex.model.GenericConst;
import com.melvarex.model.Issue;
import com.melvarex.model.RssFeedItem;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps what the user owns and the accounts he signed in with, and decides what he may read.
 * Everything is held in memory and persisted in the app's encrypted private file
 * {@value #SECURE_DATA_FILE_NAME} (GenericFileUtils), loaded once at start by
 * {@link #loadData(Runnable)} and written back by {@link #saveData()} after each change:
 * <ul>
 * <li>managed items: store product ids of the issues bought (in-app, managed);</li>
 * <li>owned item ids: content ids unlocked by a consumable purchase (articles);</li>
 * <li>purchased store subscriptions, as confirmed by the kiosk's restore service;</li>
 * <li>store prices and subscription trial periods, by product id;</li>
 * <li>the corporate accounts ({@link CorporateData});</li>
 * <li>the editor (publisher) subscription.</li>
 * </ul>
 * Stored JSON:
 * <pre>
 * { "managedItems": ["productId", ...], "ownedItemIds": ["contentId", ...],
 *   "purchasedSubscriptions": [ {PurchasedSubscription JSON}, ... ],
 *   "prices": {"productId": "price text", ...}, "trialPeriods": {"productId": days, ...},
 *   "corporateData": {CorporateData JSON},
 *   "editorSubscription": {EditorSubscription JSON} }
 * </pre>
 */
public class SecureDataHandler {

    private static final String SECURE_DATA_FILE_NAME = "secure_data";

    private static final String MANAGED_ITEMS = "managedItems";
    private static final String OWNED_ITEM_IDS = "ownedItemIds";
    private static final String PURCHASED_SUBSCRIPTIONS = "purchasedSubscriptions";
    private static final String PRICES = "prices";
    private static final String TRIAL_PERIODS = "trialPeriods";
    private static final String CORPORATE_DATA = "corporateData";
    private static final String EDITOR_SUBSCRIPTION = "editorSubscription";

    private static SecureDataHandler secureDataHandler;

    private final GenericMagDataHolder genericMagDataHolder;

    private final Set<String> managedItems;
    private final Set<String> ownedItemIds;
    private final List<PurchasedSubscription> purchasedSubscriptions;
    private final Map<String, String> prices;
    private final Map<String, Integer> trialPeriods;
    private CorporateData corporateData;
    private final EditorSubscription activeEditorSubscription;

    private boolean dataLoaded;

    public static synchronized SecureDataHandler getSecureDataHandler() {
        if (secureDataHandler == null) {
            secureDataHandler = new SecureDataHandler();
        }
        return secureDataHandler;
    }

    private SecureDataHandler() {
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        managedItems = new LinkedHashSet<>();
        ownedItemIds = new LinkedHashSet<>();
        purchasedSubscriptions = new ArrayList<>();
        prices = new HashMap<>();
        trialPeriods = new HashMap<>();
        corporateData = new CorporateData();
        activeEditorSubscription = new EditorSubscription();
    }

    // MARK: - Storage

    /**
     * Reads the stored data in the background, then runs onLoaded on the main thread. Once loaded,
     * later calls keep the data in memory (it may hold unsaved changes) and only run onLoaded. A
     * missing or unreadable file leaves the data empty; a malformed part is reported and skipped.
     */
    public void loadData(final Runnable onLoaded) {
        boolean alreadyLoaded;
        synchronized (this) {
            alreadyLoaded = dataLoaded;
        }
        if (alreadyLoaded) {
            if (onLoaded != null) {
                new android.os.Handler(android.os.Looper.getMainLooper()).post(onLoaded);
            }
            return;
        }

        GenericFileUtils.readEncryptedFileFromInternalStorageAsynchronously(genericMagDataHolder, SECURE_DATA_FILE_NAME, fileContent -> {
            synchronized (SecureDataHandler.this) {
                if (!dataLoaded) {
                    fillFromStoredJSON(fileContent);
                    dataLoaded = true;
                }
            }
            if (onLoaded != null) {
                onLoaded.run();
            }
        });
    }

    /**
     * Writes the current data, encrypted, in the background. Writes happen in call order.
     */
    public void saveData() {
        String data;
        synchronized (this) {
            data = toStoredJSON().toString();
        }
        GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(genericMagDataHolder, SECURE_DATA_FILE_NAME, data, null);
    }

    private void fillFromStoredJSON(String fileContent) {
        if (Utils.isEmptyString(fileContent)) {
            return;
        }

        JSONObject root;
        try {
            root = new JSONObject(fileContent);
        } catch (JSONException e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            return;
        }

        readStringSet(root.optJSONArray(MANAGED_ITEMS), managedItems);
        readStringSet(root.optJSONArray(OWNED_ITEM_IDS), ownedItemIds);

        JSONArray subscriptions = root.optJSONArray(PURCHASED_SUBSCRIPTIONS);
        if (subscriptions != null) {
            for (int i = 0; i < subscriptions.length(); i++) {
                try {
                    PurchasedSubscription purchasedSubscription = new PurchasedSubscription();
                    purchasedSubscription.fillObjectFromJSON(subscriptions.getJSONObject(i));
                    purchasedSubscriptions.add(purchasedSubscription);
                } catch (JSONException e) {
                    AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
                }
            }
        }

        JSONObject storedPrices = root.optJSONObject(PRICES);
        if (storedPrices != null) {
            Iterator<String> keys = storedPrices.keys();
            while (keys.hasNext()) {
                String productId = keys.next();
                prices.put(productId, storedPrices.optString(productId));
            }
        }

        JSONObject storedTrialPeriods = root.optJSONObject(TRIAL_PERIODS);
        if (storedTrialPeriods != null) {
            Iterator<String> keys = storedTrialPeriods.keys();
            while (keys.hasNext()) {
                String productId = keys.next();
                trialPeriods.put(productId, storedTrialPeriods.optInt(productId));
            }
        }

        JSONObject storedCorporateData = root.optJSONObject(CORPORATE_DATA);
        if (storedCorporateData != null) {
            try {
                corporateData = new CorporateData(storedCorporateData);
            } catch (JSONException e) {
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            }
        }

        JSONObject editorSubscription = root.optJSONObject(EDITOR_SUBSCRIPTION);
        if (editorSubscription != null) {
            try {
                activeEditorSubscription.updateFrom(new EditorSubscription(editorSubscription));
            } catch (JSONException e) {
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            }
        }
    }

    private JSONObject toStoredJSON() {
        JSONObject root = new JSONObject();
        try {
            root.put(MANAGED_ITEMS, new JSONArray(managedItems));
            root.put(OWNED_ITEM_IDS, new JSONArray(ownedItemIds));

            JSONArray subscriptions = new JSONArray();
            for (PurchasedSubscription purchasedSubscription : purchasedSubscriptions) {
                subscriptions.put(purchasedSubscription.parseToJSON());
            }
            root.put(PURCHASED_SUBSCRIPTIONS, subscriptions);

            root.put(PRICES, new JSONObject(prices));
            root.put(TRIAL_PERIODS, new JSONObject(trialPeriods));
            root.put(CORPORATE_DATA, corporateData.parseToJSON());

            root.put(EDITOR_SUBSCRIPTION, activeEditorSubscription.parseToJSON());
        } catch (JSONException e) {
            // put only throws for a null key or a non-finite number, which is never stored here.
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }
        return root;
    }

    private static void readStringSet(JSONArray jsonArray, Set<String> target) {
        if (jsonArray == null) {
            return;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            String value = jsonArray.optString(i);
            if (!TextUtils.isEmpty(value)) {
                target.add(value);
            }
        }
    }

    // MARK: - Ownership

    /**
     * An issue may be read in full when one of these holds:
     * <ul>
     * <li>the application is free, or this device is a free reader (kiosk switches);</li>
     * <li>a rubric served by the kiosk offers the issue (free issues, and every issue of the rubrics
     * a signed-in corporate account has access to, as the kiosk serves them for that account);</li>
     * <li>its content id was unlocked by a purchase;</li>
     * <li>its store product was bought (managed item);</li>
     * <li>a store subscription still valid today covers its publication date;</li>
     * <li>the editor subscription gives it (by content id, or by a current period over one of its
     * rubrics).</li>
     * </ul>
     * The nil issue is never owned.
     */
    public synchronized boolean isIssueOwned(Issue issue) {
        if (issue == null || issue.isNil()) {
            return false;
        }

        if (AppParameters.IS_APPLICATION_FREE || AppParameters.IS_FREE_DEVICE) {
            return true;
        }

        if (genericMagDataHolder.isContentIdOffered(issue.contentId)) {
            return true;
        }

        if (ownedItemIds.contains(issue.contentId)) {
            return true;
        }

        if (!TextUtils.isEmpty(issue.productId) && managedItems.contains(issue.productId)) {
            return true;
        }

        if (isIssueCoveredByStoreSubscription(issue)) {
            return true;
        }

        return isIssueGivenByEditorSubscription(issue);
    }

    /**
     * An article with a paid version is owned once bought: its item id (the RSS guid) was unlocked
     * by a consumable purchase.
     */
    public synchronized boolean isArticleOwned(RssFeedItem rssFeedItem) {
        if (rssFeedItem == null || TextUtils.isEmpty(rssFeedItem.getRssItemId())) {
            return false;
        }
        return ownedItemIds.contains(rssFeedItem.getRssItemId());
    }

    private boolean isIssueCoveredByStoreSubscription(Issue issue) {
        Date publicationDate = parseDate(issue.publicationDate);
        if (publicationDate == null) {
            return false;
        }

        for (PurchasedSubscription purchasedSubscription : purchasedSubscriptions) {
            if (purchasedSubscription.isNil() || !purchasedSubscription.isSubscriptionStillValid()) {
                continue;
            }
            if (isDateInPeriod(publicationDate, purchasedSubscription.getStartDate(), purchasedSubscription.getEndDate())) {
                return true;
            }
        }
        return false;
    }

    private boolean isIssueGivenByEditorSubscription(Issue issue) {
        if (!activeEditorSubscription.isConnectedToEditor()) {
            return false;
        }

        if (activeEditorSubscription.getAvailableContentIdList().contains(issue.contentId)) {
            return true;
        }

        Date today = new Date();
        for (EditorSubscription.SubscriptionPeriod period : activeEditorSubscription.getAvailablePeriodsList()) {
            if (!isDateInPeriod(today, period.getStartDate(), period.getEndDate())) {
                continue;
            }
            for (String rubricId : period.getRelatedRubricsList()) {
                if (genericMagDataHolder.getRubricById(rubricId).getRelatedContentIdsList().contains(issue.contentId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return true when date falls between the start day and the end of the end day (both in
     * GenericConst.SOURCE_DATE_FORMAT); false when a bound is missing or unreadable
     */
    private static boolean isDateInPeriod(Date date, String startDate, String endDate) {
        Date start = parseDate(startDate);
        Date end = parseDate(endDate);
        if (start == null || end == null) {
            return false;
        }

        Calendar endOfLastDay = Calendar.getInstance();
        endOfLastDay.setTime(end);
        endOfLastDay.add(Calendar.DAY_OF_MONTH, 1);

        return !date.before(start) && date.before(endOfLastDay.getTime());
    }

    private static Date parseDate(String date) {
        if (TextUtils.isEmpty(date)) {
            return null;
        }
        try {
            return new SimpleDateFormat(GenericConst.SOURCE_DATE_FORMAT, Locale.US).parse(date.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    // MARK: - Accounts

    /**
     * @return the live corporate data; changes made to it are stored by the next {@link #saveData()}
     */
    public synchronized CorporateData getCorporateData() {
        return corporateData;
    }

    /**
     * @return the editor subscription, signed out when no editor account is connected; never null.
     * It is the same object for the whole run: sign-ins and sign-outs update it in place.
     */
    public synchronized EditorSubscription getActiveEditorSubscription() {
        return activeEditorSubscription;
    }

    /**
     * Gives the active editor subscription the state of this one (after an editor sign-in or
     * sign-out), in place; null signs out.
     */
    public synchronized void setActiveEditorSubscription(EditorSubscription editorSubscription) {
        activeEditorSubscription.updateFrom(editorSubscription == null ? new EditorSubscription() : editorSubscription);
    }

    // MARK: - Managed and owned items

    /**
     * @return a copy of the product ids of the managed items bought
     */
    public synchronized List<String> getAllManagedItems() {
        return new ArrayList<>(managedItems);
    }

    public synchronized void addManagedItem(String productId) {
        if (!TextUtils.isEmpty(productId)) {
            managedItems.add(productId);
        }
    }

    /**
     * @return true when at least one product id was new
     */
    public synchronized boolean addManagedItemsList(List<String> productIds) {
        boolean changed = false;
        for (String productId : productIds) {
            if (!TextUtils.isEmpty(productId) && managedItems.add(productId)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Unlocks a content id bought as a consumable (an article's id).
     */
    public synchronized void addOwnedItemId(String contentId) {
        if (!TextUtils.isEmpty(contentId)) {
            ownedItemIds.add(contentId);
        }
    }

    // MARK: - Store subscriptions

    /**
     * @return true when a purchased store subscription is still valid today
     */
    public synchronized boolean hasActiveStoreSubscription() {
        for (PurchasedSubscription purchasedSubscription : purchasedSubscriptions) {
            if (!purchasedSubscription.isNil() && purchasedSubscription.isSubscriptionStillValid()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return a copy of the purchased store subscriptions, one per product id
     */
    public synchronized List<PurchasedSubscription> getAllPurchasedSubscriptions() {
        return new ArrayList<>(purchasedSubscriptions);
    }

    /**
     * @return the purchased subscription of that product, or the nil subscription; never null
     */
    public synchronized PurchasedSubscription getPurchasedSubscriptionByProductId(String productId) {
        for (PurchasedSubscription purchasedSubscription : purchasedSubscriptions) {
            if (TextUtils.equals(purchasedSubscription.getProductId(), productId)) {
                return purchasedSubscription;
            }
        }
        return new PurchasedSubscription();
    }

    /**
     * Records a subscription; it replaces the one recorded for the same product.
     */
    public synchronized void addStorePurchasedSubscription(PurchasedSubscription purchasedSubscription) {
        putPurchasedSubscription(purchasedSubscription);
    }

    /**
     * Records each subscription as {@link #addStorePurchasedSubscription} does.
     *
     * @return true when the recorded subscriptions changed
     */
    public synchronized boolean addStorePurchasedSubscriptionList(List<PurchasedSubscription> purchasedSubscriptionList) {
        boolean changed = false;
        for (PurchasedSubscription purchasedSubscription : purchasedSubscriptionList) {
            if (putPurchasedSubscription(purchasedSubscription)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * @return true when the subscription was new or differs from the recorded one
     */
    private boolean putPurchasedSubscription(PurchasedSubscription purchasedSubscription) {
        if (purchasedSubscription == null || purchasedSubscription.isNil()) {
            return false;
        }
        Iterator<PurchasedSubscription> iterator = purchasedSubscriptions.iterator();
        while (iterator.hasNext()) {
            PurchasedSubscription recorded = iterator.next();
            if (TextUtils.equals(recorded.getProductId(), purchasedSubscription.getProductId())) {
                if (TextUtils.equals(recorded.parseToJSON().toString(), purchasedSubscription.parseToJSON().toString())) {
                    return false;
                }
                iterator.remove();
                break;
            }
        }
        purchasedSubscriptions.add(purchasedSubscription);
        return true;
    }

    /**
     * Forgets every recorded store subscription.
     *
     * @return true when there was one
     */
    public synchronized boolean clearPurchasedSubscriptionsHistory() {
        if (purchasedSubscriptions.isEmpty()) {
            return false;
        }
        purchasedSubscriptions.clear();
        return true;
    }

    // MARK: - Prices and trial periods

    /**
     * Records store prices by product id.
     *
     * @return true when a price was new or changed
     */
    public synchronized boolean addPricesToMap(Map<String, String> productIdPriceMap) {
        boolean changed = false;
        for (Map.Entry<String, String> entry : productIdPriceMap.entrySet()) {
            if (!TextUtils.equals(prices.get(entry.getKey()), entry.getValue())) {
                prices.put(entry.getKey(), entry.getValue());
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Records subscription trial periods, in days, by product id.
     *
     * @return true when a trial period was new or changed
     */
    public synchronized boolean addTrialPeriodsToMap(Map<String, Integer> subscriptionTrialPeriodMap) {
        boolean changed = false;
        for (Map.Entry<String, Integer> entry : subscriptionTrialPeriodMap.entrySet()) {
            Integer days = entry.getValue() == null ? 0 : entry.getValue();
            if (!days.equals(trialPeriods.get(entry.getKey()))) {
                trialPeriods.put(entry.getKey(), days);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * @return the store's price text of the product, "" while unknown
     */
    public synchronized String getPriceForProductId(String productId) {
        String price = prices.get(productId);
        return price == null ? "" : price;
    }

    /**
     * @return the trial period of the subscription product in days, 0 when it has none or is
     * unknown
     */
    public synchronized int getTrialPeriodForProductId(String productId) {
        Integer days = trialPeriods.get(productId);
        return days == null ? 0 : days;
    }
}
