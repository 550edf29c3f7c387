/*
 * Coordinates the app's background work from one retained, headless fragment: billing, secure
 * purchase data, web service calls, interstitial ads, push tokens and library storage. onCreate
 * wires four billing callbacks and a web services callback, then waits for secure data to load
 * before starting billing setup and a background init task. That task prepares local issue data
 * and then starts the web service chain. The first overview load of a session runs the startup
 * steps, which for paid apps query cached purchases and may lead to a purchase restore. Results
 * reach the UI as EventBus events, and the static instance and the two progress flags are shared
 * with callers.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.os.HandlerCompat;
import androidx.fragment.app.Fragment;

import com.melvarex.billing.AvailableForPurchaseItem;
import com.melvarex.billing.BillingInventoryCallback;
import com.melvarex.billing.BillingManager;
import com.melvarex.billing.BillingPurchaseCallback;
import com.melvarex.billing.PurchaseItemType;
import com.melvarex.billing.PurchasedSubscription;
import com.melvarex.billing.QueryDetailsCallback;
import com.melvarex.billing.RestorePurchaseCallback;
import com.melvarex.events.BillingEvent;
import com.melvarex.events.CorporateLoginEvent;
import com.melvarex.events.DisplayInterstitialEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.OverviewLoadedEvent;
import com.melvarex.events.PurchaseIssueEvent;
import com.melvarex.events.PushTokenRefreshedEvent;
import com.melvarex.events.QueryPriceResultEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.events.WorkerEvent;
import com.melvarex.fcframework.helpers.FCAdManager;
import com.melvarex.fcframework.model.FCAdParams;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CorporateData;
import com.melvarex.model.Issue;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.TaskDelegate;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Other components reach this fragment through the static accessor and drive it through the
 * EventBus events it subscribes to below.
 */
public class WorkerFragment extends Fragment {
    private GenericMagDataHolder genericMagDataHolder;
    private BillingManager billingManager;
    private SecureDataHandler secureDataHandler;
    private DataWebServicesHelper dataWebServicesHelper;
    private FCAdManager fcAdManager;
    private LocalStorageManager localStorageManager;
    /**
     * True from restorePurchasesHistory until restorePurchaseCallback reports success or failure,
     * and read through isBillingRestoring().
     */
    private boolean isBillingRestoring;
    /**
     * Set when the background transfer starts and cleared in its completion callback, and read
     * through isTransferringAppFiles().
     */
    private boolean isTransferringAppFiles;

    /**
     * Holds the latest instance, and onCreate overwrites it with the instance the framework
     * actually creates.
     */
    private static WorkerFragment workerFragment;

    /**
     * The helpers are assigned only in onCreate, so an instance created here can run billing or
     * web calls only once the framework has created it.
     */
    public static WorkerFragment getWorkerFragment() {
        if (workerFragment == null) {
            workerFragment = new WorkerFragment();
        }
        return workerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Points the static accessor at the instance the framework manages, in case the framework
        // created it directly.
        workerFragment = this;
        EventBus.getDefault().register(this);
        // Keeps this instance across activity configuration changes, so the helpers and their
        // in-flight work survive rotation without onCreate running again.
        setRetainInstance(true);

        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

        // All four callbacks are registered before billing setup starts in the loadData callback,
        // so early billing results already have listeners.
        billingManager = new BillingManager(getActivity());
        billingManager.setBillingInventoryCallback(billingInventoryCallback);
        billingManager.setQueryPricesCallback(queryDetailsCallback);
        billingManager.setBillingCallback(billingPurchaseCallback);
        billingManager.setRestorePurchaseCallback(restorePurchaseCallback);

        secureDataHandler = SecureDataHandler.getSecureDataHandler();
        // Billing setup and the init task wait for secure data, because both read corporate
        // accounts, managed items and subscriptions from secureDataHandler.
        secureDataHandler.loadData(() -> {
            billingManager.startBillingSetup();
            performInitOperations();
        });


        localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();

        dataWebServicesHelper = new DataWebServicesHelper(getActivity());
        dataWebServicesHelper.setDataWebServicesHelperCallback(dataWebServicesHelperCallback);
    }

    /**
     * The path is written to the global AppParameters, so it must be resolved before the stored
     * issues map is refreshed. With session protection on and an account signed in, issue files go
     * in a subfolder named by the md5 of the lowercased login, so logins "ABC" and "abc" share one
     * folder and each account gets its own downloads. Otherwise the base issue path is used.
     */
    public void resolveIssueFilePath() {
        CorporateData corporateData = secureDataHandler.getCorporateData();

        if (corporateData.isSessionProtectionEnabled()
                && !corporateData.getSignedInCorporateAccount().isNil()) {
            AppParameters.ISSUE_FILES_PATH = genericMagDataHolder.getIssueFilePath() + File.separator
                    + Utils.md5(corporateData.getSignedInCorporateAccount().getCorporateLogin().toLowerCase());
        } else {
            AppParameters.ISSUE_FILES_PATH = genericMagDataHolder.getIssueFilePath();
        }
    }

    /**
     * Runs the init steps off the main thread through Utils.executeTask, and the order matters.
     * Signing out comes before the path is resolved, so the path matches the signed-out state. The
     * path is set before the refresh, so the right folder is scanned. On a first run the reset
     * empties the cached list before it is read, so no issues are added. The web service chain
     * starts only after all of this finishes.
     */
    private void performInitOperations() {
        Utils.executeTask(genericMagDataHolder, new TaskDelegate() {
            @Override
            public String executeAsynchronously() {

                CorporateData corporateData = secureDataHandler.getCorporateData();

                // With auto-connect disabled, signed-in corporate accounts are dropped at every
                // start, and downloads are cancelled only if an account was actually signed out.
                if(!corporateData.isAutoConnectEnabled()) {
                    boolean hasSignedOut = corporateData.signOutAllCorporateAccounts();

                    if (hasSignedOut) {
                        DownloadManager.getDownloadManager().cancelAllDownloads();
                    }
                }

                resolveIssueFilePath();

                localStorageManager.refreshStoredIssuesMap();

                resetAppCachedData();
                fillIssueListWithLocalData();

                return null;
            }

            // Runs only on the first run of the current version number. It zeroes the timestamp of
            // each issue on storage, blanks the encrypted content_list and clears the system_prefs
            // preferences.
            private void resetAppCachedData() {
                if (!genericMagDataHolder.isFirstRunForCurrentVersionNumber()) {
                    return;
                }
                List<Issue> onStorageIssues = localStorageManager.getOnStorageIssuesList();
                for (Issue onStorageIssue : onStorageIssues) {
                    onStorageIssue.issueTimestamp = 0;
                }
                GenericFileUtils.saveEncryptedDataInPrivateStorage(genericMagDataHolder, "content_list", "");
                genericMagDataHolder.getApplicationContext().getSharedPreferences("system_prefs", Context.MODE_PRIVATE).edit().clear().apply();
            }

            // Rebuilds the issue list from the cached encrypted JSON array, one Issue for each
            // element. A missing or empty cache adds nothing. Malformed JSON is reported to
            // analytics, and issues parsed before the bad element stay added.
            private void fillIssueListWithLocalData() {
                String contentListJSON = GenericFileUtils.readEncryptedFileFromInternalStorage(genericMagDataHolder, "content_list");
                if (!Utils.isEmptyString(contentListJSON)) {
                    try {
                        JSONArray jsonArray = new JSONArray(contentListJSON);
                        JSONObject jsonObject;
                        Issue issue;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            issue = new Issue();
                            jsonObject = jsonArray.getJSONObject(i);
                            issue.fillObjectFromJSON(jsonObject);
                            genericMagDataHolder.addIssue(issue);
                        }
                    } catch (JSONException e) {
                        AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
                    }
                }
            }

            @Override
            public void executeOnCompletion(String param) {
                launchDataWebServicesCalls(false);
            }
        });
    }

    /**
     * Passes the flag straight to the helper's chain call, and the init task passes false.
     */
    public void launchDataWebServicesCalls(boolean doSkipNetworkCheck) {
        dataWebServicesHelper.launchDataWebServicesChainCall(doSkipNetworkCheck);
    }

    /**
     * Delegates to the web services helper, which fetches the issue data for the given content
     * ids.
     */
    public void fetchIssueJSONForContentIds(List<String> contentIds) {
        dataWebServicesHelper.fetchIssueJSONForContentIds(contentIds);
    }

    /**
     * Runs on an EventBus background thread. The helper is told of the login change and the chain
     * is restarted. The path is then re-resolved for the new account, and the stored issues map is
     * rebuilt in a background task that posts "refresh_library_task" when done.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onCorporateLoginEventReceived(CorporateLoginEvent corporateLoginEvent) {
        dataWebServicesHelper.notifyCorporateLoginStateChanged();
        launchDataWebServicesCalls(false);
        resolveIssueFilePath();
        launchBackgroundTask("refresh_library_task", () -> localStorageManager.refreshStoredIssuesMap());
    }

    /**
     * Forwards each refreshed push token to the server through the web services helper.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onPushTokenRefreshed(PushTokenRefreshedEvent pushTokenRefreshed) {
        dataWebServicesHelper.sendRegistrationToServer(pushTokenRefreshed.getToken());
    }

    /**
     * Looks up the issue by content id and starts its purchase with the issue's own product id and
     * item type.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onPurchaseIssueEventReceived(PurchaseIssueEvent purchaseIssueEvent) {
        Issue issueToPurchase = genericMagDataHolder.getIssueByContentId(purchaseIssueEvent.getContentId());
        purchaseItem(issueToPurchase.contentId, issueToPurchase.productId, issueToPurchase.purchaseItemType);
    }

    /**
     * Only successful downloads of known issues are tagged. Owned issues get the edition tag, and
     * issues not owned get the preview tag, both with the publisher code and content id.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onIssueDownloadEventReceived(IssueDownloadEvent issueDownloadEvent) {
        if (issueDownloadEvent.getDownloadState() != IssueDownloadEvent.DownloadState.SUCCESSFUL) {
            return;
        }

        Issue issue = genericMagDataHolder.getIssueByContentId(issueDownloadEvent.getIssueContentId());
        if(issue.isNil()) {
            return;
        }
        AnalyticTag analyticTag = AnalyticTag.newInstance("édition_téléchargée");
        if(!secureDataHandler.isIssueOwned(issue)) {
            analyticTag = AnalyticTag.newInstance("preview_téléchargée");
        }

        analyticTag.addParameter("code", issue.idForPublisher);
        analyticTag.addParameter("contentId", issue.contentId);
        AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTag);
    }

    /**
     * Zeroes the timestamps of all loaded issues, then asks the helper for an update check with
     * false passed. The toast is shown only while the fragment has a context, because getString
     * needs an attached fragment.
     */
    public void resetAllCachedIssuesTimestamps() {
        List<Issue> onLoadedIssues = genericMagDataHolder.getLoadedIssuesList();
        for (Issue issue : onLoadedIssues) {
            issue.issueTimestamp = 0;
        }
        dataWebServicesHelper.checkUpdateForCachedIssuesWithMinDelayApplied(false);

        if (getContext() != null) {
            Toast.makeText(getContext(), getString(R.string.data_reset), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing when no interstitial id is configured. Otherwise it loads an interstitial with
     * the standard request properties, and the listener passes each ad callback's type and data to
     * the UI as a DisplayInterstitialEvent.
     */
    private void queryForInterstitial() {
        String interstitialId = AppParameters.FCAD_INTERSTITIAL_ID;
        if (TextUtils.isEmpty(interstitialId)) {
            return;
        }

        fcAdManager = FCAdManager.getInstance(getContext());

        HashMap<String, String> parameters = new HashMap<>();
        WebserviceProxy.addStandardPropertiesToMap(GenericMagDataHolder.getSharedInstance(), parameters);

        FCAdParams fcAdParams = new FCAdParams.Builder(interstitialId,AppParameters.FCAD_SERVER_URL,AppParameters.CACHE_FILES_PATH)
                .withParameters(parameters)
                .listener((type, data) -> EventBus.getDefault().post(new DisplayInterstitialEvent(type, data))).build();

        fcAdManager.loadInterstitial(fcAdParams);
    }

    /**
     * Runs the runnable off the main thread, then posts a WorkerEvent carrying the given message
     * so subscribers can tell which task finished. The corporate login handler and the storage
     * update callback both use "refresh_library_task".
     */
    public void launchBackgroundTask(String taskCompleteEventMessage,
                                     Runnable newBackgroundTask) {
        Utils.executeTask(genericMagDataHolder, new TaskDelegate() {
            @Override
            public String executeAsynchronously() {
                newBackgroundTask.run();
                return null;
            }

            @Override
            public void executeOnCompletion(String param) {
                EventBus.getDefault().post(new WorkerEvent(taskCompleteEventMessage));
            }
        });
    }

    /**
     * The details come back through queryDetailsCallback with subscriptions set accordingly.
     */
    public void queryDetailsForSubscriptions(List<String> subscriptionIds) {
        billingManager.querySubscriptionsDetails(subscriptionIds);
    }

    /**
     * Wraps a single product id in a list for the in-app details query, and an empty or missing id
     * is ignored.
     */
    public void queryPriceForIssues(String productId) {
        if (Utils.isEmptyString(productId)) {
            return;
        }
        List<String> inAppItemIds = new ArrayList<>();
        inAppItemIds.add(productId);
        billingManager.queryInAppItemsDetails(inAppItemIds);
    }

    /**
     * Returns silently when billing is not yet set up, and success or failure arrives later
     * through billingPurchaseCallback.
     */
    public void purchaseItem(String contentId,
                             String productId,
                             PurchaseItemType purchaseItemType) {
        if (billingManager == null) {
            return;
        }
        billingManager.purchaseItem(contentId, productId, purchaseItemType);
    }

    public void purchaseSubscription(String subscriptionId) {
        if (billingManager == null) {
            return;
        }
        billingManager.purchaseSubscription(subscriptionId);
    }

    public boolean isBillingRestoring() {
        return isBillingRestoring;
    }

    /**
     * The flag is set before the query so callers see a restore in progress at once, and both
     * outcomes in restorePurchaseCallback clear it.
     */
    public void restorePurchasesHistory() {
        isBillingRestoring = true;
        billingManager.queryPurchaseHistory();
    }

    /**
     * Moves app files from the older root directory into the active one on a background thread,
     * posting start and completion WorkerEvents. With fewer than two roots there is nothing to
     * move. Removing the active root leaves the others, and the first of these is the source; with
     * roots [A, B] and B active, A is moved into B. A failed move is only printed, and the stored
     * issues map is refreshed either way.
     */
    public void transferAppFiles() {
        Utils.executeTask(genericMagDataHolder, new TaskDelegate() {
            @Override
            public String executeAsynchronously() {
                isTransferringAppFiles = true;
                EventBus.getDefault().post(new WorkerEvent("transfer_started_task"));
                List<File> rootDirectories = genericMagDataHolder.getAllRootDirectories();

                if (rootDirectories.size() < 2) {
                    return null;
                }

                File newLocationRootDir = genericMagDataHolder.getActiveRootDirectory();
                rootDirectories.remove(newLocationRootDir);

                File oldLocationRootDir = rootDirectories.get(0);

                try {
                    GenericFileUtils.moveDirectory(oldLocationRootDir, newLocationRootDir);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                localStorageManager.refreshStoredIssuesMap();
                return null;
            }

            @Override
            public void executeOnCompletion(String param) {
                isTransferringAppFiles = false;
                EventBus.getDefault().post(new WorkerEvent("transfer_completed_task"));
            }
        });
    }

    public boolean isTransferringAppFiles() {
        return isTransferringAppFiles;
    }

    /**
     * Persists secure data whenever the host pauses, so purchases and settings changed in memory
     * are written out.
     */
    @Override
    public void onPause() {
        secureDataHandler.saveData();
        super.onPause();
    }

    /**
     * Because the instance is retained, this runs only when the fragment is really destroyed,
     * releasing billing and stopping event delivery.
     */
    @Override
    public void onDestroy() {
        billingManager.destroy();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private final DataWebServicesHelper.DataWebServicesHelperCallback dataWebServicesHelperCallback = new DataWebServicesHelper.DataWebServicesHelperCallback() {
        @Override
        public void onOverviewDataLoaded() {
            EventBus.getDefault().post(new OverviewLoadedEvent());

            if (genericMagDataHolder.isAppStartupCompleted()) {
                return;
            }

            executeOneTimeAfterStartup();

            genericMagDataHolder.setAppStartupCompleted();
        }

        // For paid apps the cached managed purchases are queried only when billing is ready, which
        // starts the inventory chain below from managed items to subscriptions. Free and corporate
        // apps save the version number here, since for them the first-run check in the inventory
        // callback does not force a restore, which would otherwise save it.
        private void executeOneTimeAfterStartup() {
            if (!AppParameters.IS_APPLICATION_FREE)
                if (billingManager.isBillingReady()) {
                    billingManager.queryManagedPurchasesFromCache();
                }

            queryForInterstitial();

            // Sends the current registration token on success, and a failed task is ignored.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // Get new FCM registration token
                    String token = task.getResult();
                    dataWebServicesHelper.sendRegistrationToServer(token);
                }
            });

            if (AppParameters.IS_APPLICATION_FREE || AppParameters.IS_APPLICATION_A_CORPORATE) {
                if (genericMagDataHolder.isFirstRunForCurrentVersionNumber()) {
                    genericMagDataHolder.saveCurrentVersionNumberToPref();
                }
            }
        }

        @Override
        public void applyUpdatesToIssuesOnStorage() {

            CheckContentUpdateManager checkContentUpdateManager = new CheckContentUpdateManager(genericMagDataHolder);

            launchBackgroundTask("refresh_library_task", () -> {
                List<Issue> onStorageIssues = localStorageManager.getOnStorageIssuesList();
                boolean issueUpdated = false;
                for (Issue issue : onStorageIssues) {
                    boolean updated = checkContentUpdateManager.refreshLocalIssueData(issue);
                    if (updated) {
                        issueUpdated = true;
                    }
                }
                if (issueUpdated) {
                    localStorageManager.refreshStoredIssuesMap();
                }
            });
        }
    };

    private final BillingInventoryCallback billingInventoryCallback = new BillingInventoryCallback() {
        // Shared by both inventory callbacks. The managed-items pass sets it and then starts the
        // subscription query, whose callback reads it and resets it after restoring, so managed
        // items must finish first.
        boolean restorePurchasesNeeded = false;

        @Override
        public void onQueryInventoryForManagedItemsFinished(List<String> purchasedInAppProducts) {

            // IF APPLICATION IS NOT CORPORATE AND FIRST RUN FOR THIS VERSION ==> RESTORE PURCHASES
            if (!AppParameters.IS_APPLICATION_A_CORPORATE && genericMagDataHolder.isFirstRunForCurrentVersionNumber()) {
                restorePurchasesNeeded = true;
            }

            // IF IN-APP PRODUCTS PULLED FROM BILLING INVENTORY DON'T MATCH
            //  LOCALLY STORED MANAGED ITEMS ==> RESTORE PURCHASES
            if (!restorePurchasesNeeded && !secureDataHandler.getAllManagedItems().containsAll(purchasedInAppProducts)) {
                restorePurchasesNeeded = true;
            }

            billingManager.querySubPurchasesFromCache();
        }

        @Override
        public void onQueryInventoryForSubscriptionsFinished(Map<String, String> purchasedProductIdsMap) {

            // SPECIAL CASE ==> CLEAR SUBSCRIPTION HISTORY WHEN REGISTERED PURCHASES ARE IGNORED
            if (AppParameters.IGNORE_REGISTERED_PURCHASES && purchasedProductIdsMap.isEmpty()) {
                if (secureDataHandler.clearPurchasedSubscriptionsHistory()) {
                    secureDataHandler.saveData();
                    EventBus.getDefault().post(new UnlockContentEvent());
                }
            }

            // CHECK EACH SUBSCRIPTION FOUND IN THE APPLICATION STORE
            // AGAINST THE LOCAL SUBSCRIPTION HISTORY
            for (HashMap.Entry<String, String> entry : purchasedProductIdsMap.entrySet()) {

                if (restorePurchasesNeeded) {
                    break;
                }

                /*
                 IF THE PRODUCT FOUND IN APPLICATION STORE IS STILL NOT REGISTERED IN LOCALLY
                 SUBSCRIPTION HISTORY, WE LAUNCH RESTORE PURCHASES HISTORY
                 */
                if (!isSubscriptionRestored(entry.getKey())) {
                    restorePurchasesNeeded = true;
                    break;
                }

                PurchasedSubscription purchasedSubscription = secureDataHandler.getPurchasedSubscriptionByProductId(entry.getKey());

                /*
                  A LOCALLY STORED AUTO-RENEWING SUBSCRIPTION THAT IS NO LONGER VALID
                  OR WHOSE ORDER ID DIFFERS FROM THE STORE ONE REQUIRES UPDATES
                */

                boolean productRequiresUpdates = !purchasedSubscription.isNil()
                        && (
                        !purchasedSubscription.isSubscriptionStillValid()
                                || !TextUtils.equals(entry.getValue(), purchasedSubscription.getOrderId())
                )
                        && purchasedSubscription.isAutoRenewing();

                if (productRequiresUpdates) {
                    restorePurchasesNeeded = true;
                    break;
                }

            }

            // Resetting after the restore request lets the next inventory pass start from a clean
            // decision.
            if (restorePurchasesNeeded) {
                restorePurchasesHistory();
                restorePurchasesNeeded = false;
            }
        }

        // Scans the local subscription history for a matching product id, using TextUtils.equals,
        // which also treats two nulls as equal.
        private boolean isSubscriptionRestored(String productId) {
            for (PurchasedSubscription purchasedSubscription : secureDataHandler.getAllPurchasedSubscriptions()) {
                if (TextUtils.equals(purchasedSubscription.getProductId(), productId)) {
                    return true;
                }
            }
            return false;
        }
    };

    private final QueryDetailsCallback queryDetailsCallback = new QueryDetailsCallback() {
        @Override
        public void onQueryProductIdDetailsResponse(boolean subscriptions, List<AvailableForPurchaseItem> productDetailsList) {
            // Builds a price map for every returned item and a trial-period map for subscriptions
            // only. Both maps are always passed on, so a change reported by either makes a save
            // necessary. An empty list still posts the result event, with false.
            boolean requireSettingsSave = false;
            if (!productDetailsList.isEmpty()) {
                Map<String, String> productIdPriceMap = new HashMap<>();
                Map<String, Integer> subscriptionTrialPeriodMap = new HashMap<>();
                for (AvailableForPurchaseItem productItem : productDetailsList) {
                    productIdPriceMap.put(productItem.getProductId(), productItem.getPrice());
                    if (productItem.getPurchaseItemType() == PurchaseItemType.SUBSCRIPTION) {
                        subscriptionTrialPeriodMap.put(productItem.getProductId(), productItem.getTrialPeriodInDays());
                    }
                }

                requireSettingsSave = secureDataHandler.addPricesToMap(productIdPriceMap);
                if (secureDataHandler.addTrialPeriodsToMap(subscriptionTrialPeriodMap)) {
                    requireSettingsSave = true;
                }
            }

            EventBus.getDefault().post(new QueryPriceResultEvent(requireSettingsSave, subscriptions));
        }
    };

    private final BillingPurchaseCallback billingPurchaseCallback = new BillingPurchaseCallback() {
        @Override
        public void onItemPurchaseSuccess(String contentId, String productId) {
            // The managed product id is recorded, the unlock event is posted, and then the data is
            // saved.
            secureDataHandler.addManagedItem(productId);
            EventBus.getDefault().post(new UnlockContentEvent());
            secureDataHandler.saveData();

            sendIssuePurchasedTag(contentId);
        }

        @Override
        public void onVerificationStarted() {
            // Posts the event 300 ms later on the calling thread's looper instead of at once.
            HandlerCompat.createAsync(Looper.myLooper()).postDelayed(() ->
                            EventBus.getDefault().post(new BillingEvent(BillingEvent.Type.VERIFICATION_STARTED)),
                    300);
        }

        @Override
        public void onConsumptionFinished(String contentId) {
            // Consumed purchases are recorded by content id, not product id, unlike managed items.
            secureDataHandler.addOwnedItemId(contentId);
            EventBus.getDefault().post(new UnlockContentEvent());
            secureDataHandler.saveData();

            sendIssuePurchasedTag(contentId);
        }

        // Skips the analytics tag when the content id matches no known issue.
        private void sendIssuePurchasedTag(String contentId) {
            Issue issue = genericMagDataHolder.getIssueByContentId(contentId);
            if (issue.isNil()) {
                return;
            }

            AnalyticTag analyticTag = AnalyticTag.newInstance("édition_achetée");
            analyticTag.addParameter("productId", issue.productId);
            analyticTag.addParameter("contentId", issue.contentId);
            analyticTag.addParameter("code", issue.idForPublisher);
            analyticTag.addParameter("nom", issue.issueName);

            AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTag);
        }

        @Override
        public void onSubscribedForAPeriod(PurchasedSubscription purchasedSubscription) {
            // Records the store subscription, unlocks content, saves, then tags the subscription's
            // product id.
            secureDataHandler.addStorePurchasedSubscription(purchasedSubscription);
            EventBus.getDefault().post(new UnlockContentEvent());
            secureDataHandler.saveData();

            AnalyticTag analyticTag = AnalyticTag.newInstance("abonnement_souscrit");
            analyticTag.addParameter("productId", purchasedSubscription.getProductId());

            AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTag);
        }

        @Override
        public void onPurchaseFailure(int purchaseErrorCode) {
            // Carries the billing error code and posts it 400 ms later on the calling thread's
            // looper.
            BillingEvent billingEvent = new BillingEvent(BillingEvent.Type.PURCHASE_FAILED);
            billingEvent.setErrorCode(purchaseErrorCode);
            HandlerCompat.createAsync(Looper.myLooper())
                    .postDelayed(() -> EventBus.getDefault().post(billingEvent), 400);
        }
    };

    private final RestorePurchaseCallback restorePurchaseCallback = new RestorePurchaseCallback() {
        @Override
        public void onRestorePurchasesFinished(List<PurchasedSubscription> purchasedSubsList,
                                               List<String> purchasedManagedItems) {
            // Content is unlocked and saved only when adding managed items or subscriptions
            // reported a change. The user property is set on every restore according to whether
            // any subscriptions came back.
            boolean requireSettingsSave = false;
            if (!purchasedManagedItems.isEmpty()) {
                requireSettingsSave = secureDataHandler.addManagedItemsList(purchasedManagedItems);
            }
            if (!purchasedSubsList.isEmpty()) {
                boolean storeSubsResult = secureDataHandler.addStorePurchasedSubscriptionList(purchasedSubsList);
                // Keeps the managed-items result if it was already true, so the flag ends as the
                // OR of both add results.
                if (!requireSettingsSave) {
                    requireSettingsSave = storeSubsResult;
                }
            }

            AnalyticsManager.getAnalyticsManagerInstance().setUserProperty("abonné_store", purchasedSubsList.isEmpty()?"non_abonné":"abonné");

            if (requireSettingsSave) {
                EventBus.getDefault().post(new UnlockContentEvent());
                secureDataHandler.saveData();
            }

            BillingEvent billingEvent = new BillingEvent(BillingEvent.Type.RESTORE_SUCCESS);
            // Carries the restored counts, for example 2 managed items and 1 subscription give (2,
            // 1), and the flag is cleared before posting so subscribers already see the restore as
            // finished.
            billingEvent.setRestoreData(purchasedManagedItems.size(), purchasedSubsList.size());
            isBillingRestoring = false;
            EventBus.getDefault().post(billingEvent);

            // Saving the version number ends the first-run state, so the next inventory pass does
            // not force a restore for that reason.
            if (genericMagDataHolder.isFirstRunForCurrentVersionNumber()) {
                genericMagDataHolder.saveCurrentVersionNumberToPref();
            }
        }

        @Override
        public void onRestorePurchasesFailed(int errorCode) {
            BillingEvent billingEvent = new BillingEvent(BillingEvent.Type.RESTORE_FAILED);
            billingEvent.setErrorCode(errorCode);
            // Clears the flag and reports the error code, and unlike success it does not save the
            // version number.
            isBillingRestoring = false;
            EventBus.getDefault().post(billingEvent);
        }
    };
}
