package com.melvarex.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.melvarex.events.ContentIdListLoadedEvent;
import com.melvarex.events.DataLoadedEvent;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CorporateData;
import com.melvarex.model.GenericConst;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.OverviewEntry;
import com.melvarex.model.PlusSectionLink;
import com.melvarex.model.RssFeed;
import com.melvarex.model.StoreSubscription;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.MainActivity;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the kiosk's data into GenericMagDataHolder and AppParameters, and keeps the cached issue
 * list (the encrypted private file "content_list", a JSON array of Issue JSON) in step with it.
 * Every call is a form POST through WebserviceProxy to a service beside
 * GenericConst.FETCH_APPLICATION_DATA_URL; while a corporate account is signed in, the calls for
 * data also carry its {@code login} and {@code kioskUserToken}, so the kiosk serves that account's
 * catalog. Answers arrive on the main thread.
 * <ul>
 * <li>{@link #launchDataWebServicesChainCall(boolean)}: fetchApplicationData, then the check of the
 * cached issues, then the refresh of the issues on the device (through the callback). With no
 * answer and nothing loaded yet, it opens MainActivity's retry dialog.</li>
 * <li>{@link #fetchIssueJSONForContentIds(List)}: fetchIssues, one page of a rubric.</li>
 * <li>{@link #checkUpdateForCachedIssuesWithMinDelayApplied(boolean)}: checkContentUpdate for every
 * cached issue.</li>
 * <li>{@link #sendRegistrationToServer(String)}: registerDevice, the push token.</li>
 * </ul>
 * Application data answer:
 * <pre>
 * { "parameters": {AppParameters JSON}, "rubrics": [IssueRubric JSON], "issues": [Issue JSON],
 *   "overview": [OverviewEntry JSON], "plusLinks": [PlusSectionLink JSON],
 *   "rssFeeds": [RssFeed JSON], "protectedUrls": [{"url": "...", "credentials": "..."}],
 *   "storeSubscriptions": [StoreSubscription JSON] }
 * </pre>
 * A missing list empties the matching list of the model; a malformed element is reported and
 * skipped.
 */
public class DataWebServicesHelper extends ContextWrapper {

    /**
     * Steps of the data chain that the owner carries out.
     */
    public interface DataWebServicesHelperCallback {

        /**
         * The application data was loaded into the model; the home screen can be built.
         */
        void onOverviewDataLoaded();

        /**
         * The cached issues were checked; the issues on the device can be refreshed
         * (CheckContentUpdateManager).
         */
        void applyUpdatesToIssuesOnStorage();
    }

    private static final String FETCH_ISSUES_URL = GenericConst.FETCH_APPLICATION_DATA_URL
            .replace("fetchApplicationData", "fetchIssues");
    private static final String REGISTER_DEVICE_URL = GenericConst.FETCH_APPLICATION_DATA_URL
            .replace("fetchApplicationData", "registerDevice");

    private static final String CONTENT_LIST_FILE_NAME = "content_list";

    private static final String PARAMETERS = "parameters";
    private static final String OVERVIEW = "overview";
    private static final String PLUS_LINKS = "plusLinks";
    private static final String RSS_FEEDS = "rssFeeds";
    private static final String PROTECTED_URLS = "protectedUrls";
    private static final String PROTECTED_URL = "url";
    private static final String PROTECTED_URL_CREDENTIALS = "credentials";
    private static final String STORE_SUBSCRIPTIONS = "storeSubscriptions";

    /**
     * Automatic checks of the cached issues are at least this far apart. The time of the last one
     * is kept in "system_prefs", which is cleared on the first run of a new version.
     */
    private static final long MIN_DELAY_BETWEEN_UPDATE_CHECKS_MS = TimeUnit.HOURS.toMillis(1);
    private static final String LAST_UPDATE_CHECK_PREF_NAME = "last_content_update_check";

    private final WeakReference<Activity> activityWeakReference;
    private final GenericMagDataHolder genericMagDataHolder;
    private final Handler mainHandler;
    private WeakReference<DataWebServicesHelperCallback> dataWebServicesHelperCallbackWeakReference;

    /**
     * Set when a corporate account signed in or out: the next application data answer ends with a
     * ContentIdListLoadedEvent.
     */
    private volatile boolean corporateLoginStateChanged;

    public DataWebServicesHelper(Activity activity) {
        super(activity.getApplicationContext());
        activityWeakReference = new WeakReference<>(activity);
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        mainHandler = new Handler(Looper.getMainLooper());
        dataWebServicesHelperCallbackWeakReference = new WeakReference<>(null);
    }

    public void setDataWebServicesHelperCallback(DataWebServicesHelperCallback dataWebServicesHelperCallback) {
        this.dataWebServicesHelperCallbackWeakReference = new WeakReference<>(dataWebServicesHelperCallback);
    }

    // MARK: - Application data

    /**
     * Loads the application data, then checks the cached issues. Unless doSkipNetworkCheck is
     * set, a device without network goes straight to the error path instead of calling.
     */
    public void launchDataWebServicesChainCall(boolean doSkipNetworkCheck) {
        if (!doSkipNetworkCheck && !Utils.isNetworkReachable(this)) {
            mainHandler.post(this::onApplicationDataFailed);
            return;
        }

        new WebserviceProxy.WebserviceProxyBuilder(this, GenericConst.FETCH_APPLICATION_DATA_URL)
                .withParameters(getAccountParameters())
                .responseCallback(applicationDataCallback)
                .build()
                .callWebservice();
    }

    private final WebserviceProxy.WebserviceProxyCallback applicationDataCallback = new WebserviceProxy.WebserviceProxyCallback() {
        @Override
        public void onJSONObjectReturned(int requestCode, boolean fromCache, JSONObject jsonObject) {
            fillModelWithApplicationData(jsonObject);
            saveCachedIssues();

            EventBus.getDefault().post(new DataLoadedEvent());
            postContentIdListLoadedIfNeeded();

            DataWebServicesHelperCallback callback = dataWebServicesHelperCallbackWeakReference.get();
            if (callback != null) {
                callback.onOverviewDataLoaded();
            }

            checkUpdateForCachedIssuesWithMinDelayApplied(true);
        }

        @Override
        public void onServiceError(int requestCode, JSONObject jsonObject) {
            onApplicationDataFailed();
        }

        @Override
        public void onNetworkError(int requestCode, int responseCode) {
            onApplicationDataFailed();
        }
    };

    /**
     * Without application data nothing can be shown, so MainActivity's retry dialog is opened
     * (its button calls the chain again). When data is already loaded the failure is silent.
     */
    private void onApplicationDataFailed() {
        postContentIdListLoadedIfNeeded();

        if (!genericMagDataHolder.getOverviewEntries().isEmpty()) {
            return;
        }

        MainActivity mainActivity = getMainActivity();
        if (mainActivity == null || mainActivity.isFinishing()
                || mainActivity.getSupportFragmentManager().isStateSaved()
                || isDialogShown(mainActivity.getSupportFragmentManager().findFragmentByTag(GenericConst.PERSISTENT_DIALOG_TAG))) {
            // No screen to show it on, or it is already shown.
            return;
        }
        mainActivity.displayNetworkErrorDialog();
    }

    /**
     * A dismissed dialog is still found by its tag until its removal has run: only one whose
     * dialog is not made yet, or still showing, counts as shown.
     */
    private static boolean isDialogShown(Fragment fragment) {
        Dialog dialog = fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog() : null;
        return fragment != null && (dialog == null || dialog.isShowing());
    }

    /**
     * @return the activity currently hosting the retained WorkerFragment, else the one given at
     * creation, if it is the main screen
     */
    private MainActivity getMainActivity() {
        Activity activity = WorkerFragment.getWorkerFragment().getActivity();
        if (activity == null) {
            activity = activityWeakReference.get();
        }
        return activity instanceof MainActivity ? (MainActivity) activity : null;
    }

    private void fillModelWithApplicationData(JSONObject applicationData) {
        JSONObject parameters = applicationData.optJSONObject(PARAMETERS);
        if (parameters != null) {
            AppParameters.parse(parameters);
        }

        genericMagDataHolder.clearIssueRubrics();
        JSONArray rubrics = applicationData.optJSONArray(GenericConst.RUBRICS);
        for (JSONObject rubric : getObjects(rubrics)) {
            try {
                genericMagDataHolder.addIssueRubric(new IssueRubric(rubric));
            } catch (JSONException e) {
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            }
        }

        addIssuesToModel(applicationData.optJSONArray(GenericConst.ISSUES));

        genericMagDataHolder.clearOverviewEntries();
        for (JSONObject entry : getObjects(applicationData.optJSONArray(OVERVIEW))) {
            try {
                genericMagDataHolder.addOverviewEntry(OverviewEntry.fromJSON(entry));
            } catch (JSONException e) {
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            }
        }

        genericMagDataHolder.clearPlusSectionLinkList();
        for (JSONObject link : getObjects(applicationData.optJSONArray(PLUS_LINKS))) {
            genericMagDataHolder.addPlusSectionLink(PlusSectionLink.fromJSON(link));
        }

        genericMagDataHolder.clearRssFeedsList();
        for (JSONObject feed : getObjects(applicationData.optJSONArray(RSS_FEEDS))) {
            try {
                genericMagDataHolder.addRssFeed(RssFeed.fromJSON(feed));
            } catch (JSONException e) {
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            }
        }

        genericMagDataHolder.clearProtectedUrlList();
        for (JSONObject protectedUrl : getObjects(applicationData.optJSONArray(PROTECTED_URLS))) {
            String url = protectedUrl.optString(PROTECTED_URL);
            if (!TextUtils.isEmpty(url)) {
                genericMagDataHolder.addProtectedUrl(url, protectedUrl.optString(PROTECTED_URL_CREDENTIALS));
            }
        }

        genericMagDataHolder.clearStoreSubscriptionsList();
        for (JSONObject subscription : getObjects(applicationData.optJSONArray(STORE_SUBSCRIPTIONS))) {
            try {
                genericMagDataHolder.addStoreSubscription(new StoreSubscription(subscription));
            } catch (JSONException e) {
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            }
        }
    }

    /**
     * A corporate account signed in or out. The rubrics served for the previous account (with the
     * issues they offered it) are dropped at once; the next application data answer brings the
     * new account's ones and ends with a ContentIdListLoadedEvent.
     */
    public void notifyCorporateLoginStateChanged() {
        corporateLoginStateChanged = true;
        // The model is read on the main thread, so it is changed there.
        mainHandler.post(genericMagDataHolder::clearIssueRubrics);
    }

    private void postContentIdListLoadedIfNeeded() {
        if (corporateLoginStateChanged) {
            corporateLoginStateChanged = false;
            EventBus.getDefault().post(new ContentIdListLoadedEvent());
        }
    }

    // MARK: - Issues by content ids

    /**
     * Loads the issues of these content ids into the model (a page of a rubric), then posts a
     * DataLoadedEvent, also on failure so the waiting screen stops its progress.
     */
    public void fetchIssueJSONForContentIds(List<String> contentIds) {
        if (contentIds == null || contentIds.isEmpty()) {
            return;
        }

        Map<String, String> parameters = getAccountParameters();
        parameters.put(GenericConst.CONTENT_IDS, TextUtils.join(",", contentIds));

        new WebserviceProxy.WebserviceProxyBuilder(this, FETCH_ISSUES_URL)
                .withParameters(parameters)
                .responseCallback(issuesCallback)
                .build()
                .callWebservice();
    }

    private final WebserviceProxy.WebserviceProxyCallback issuesCallback = new WebserviceProxy.WebserviceProxyCallback() {
        @Override
        public void onJSONObjectReturned(int requestCode, boolean fromCache, JSONObject jsonObject) {
            addIssuesToModel(jsonObject.optJSONArray(GenericConst.ISSUES));
            saveCachedIssues();
            EventBus.getDefault().post(new DataLoadedEvent());
        }

        @Override
        public void onServiceError(int requestCode, JSONObject jsonObject) {
            EventBus.getDefault().post(new DataLoadedEvent());
        }

        @Override
        public void onNetworkError(int requestCode, int responseCode) {
            EventBus.getDefault().post(new DataLoadedEvent());
        }
    };

    // MARK: - Updates of the cached issues

    /**
     * Asks the kiosk which cached issues changed (their issueTimestamp is sent; 0 forces a
     * refresh), replaces them in the model and the cache, then lets the owner refresh the issues
     * on the device. With applyMinDelay, nothing is done if the last check is less than an hour
     * old.
     */
    public void checkUpdateForCachedIssuesWithMinDelayApplied(boolean applyMinDelay) {
        SharedPreferences systemPrefs = getSharedPreferences(GenericConst.SYSTEM_PREFS, Context.MODE_PRIVATE);
        long lastCheck = systemPrefs.getLong(LAST_UPDATE_CHECK_PREF_NAME, 0);
        if (applyMinDelay && Math.abs(System.currentTimeMillis() - lastCheck) < MIN_DELAY_BETWEEN_UPDATE_CHECKS_MS) {
            return;
        }

        List<Issue> cachedIssues = genericMagDataHolder.getLoadedIssuesList();
        if (cachedIssues.isEmpty()) {
            notifyApplyUpdatesToIssuesOnStorage();
            return;
        }

        List<String> contentIds = new ArrayList<>();
        List<String> timestamps = new ArrayList<>();
        for (Issue issue : cachedIssues) {
            contentIds.add(issue.contentId);
            timestamps.add(String.valueOf(issue.issueTimestamp));
        }

        Map<String, String> parameters = getAccountParameters();
        parameters.put(GenericConst.CONTENT_IDS, TextUtils.join(",", contentIds));
        parameters.put(GenericConst.CONTENTS_TS, TextUtils.join(",", timestamps));

        new WebserviceProxy.WebserviceProxyBuilder(this, CheckContentUpdateManager.CHECK_CONTENT_UPDATE_URL)
                .withParameters(parameters)
                .responseCallback(contentUpdateCallback)
                .build()
                .callWebservice();
    }

    private final WebserviceProxy.WebserviceProxyCallback contentUpdateCallback = new WebserviceProxy.WebserviceProxyCallback() {
        @Override
        public void onJSONObjectReturned(int requestCode, boolean fromCache, JSONObject jsonObject) {
            JSONArray updatedIssues = jsonObject.optJSONArray(GenericConst.ISSUES);
            if (updatedIssues != null && updatedIssues.length() > 0) {
                addIssuesToModel(updatedIssues);
                saveCachedIssues();
                EventBus.getDefault().post(new DataLoadedEvent());
            }

            // The kiosk's time of the check; the device's when it is missing.
            long checkTime = jsonObject.optLong(GenericConst.CURRENT_TS, System.currentTimeMillis());
            getSharedPreferences(GenericConst.SYSTEM_PREFS, Context.MODE_PRIVATE).edit()
                    .putLong(LAST_UPDATE_CHECK_PREF_NAME, checkTime).apply();

            notifyApplyUpdatesToIssuesOnStorage();
        }

        @Override
        public void onServiceError(int requestCode, JSONObject jsonObject) {
            // Checked again with the next data load.
        }

        @Override
        public void onNetworkError(int requestCode, int responseCode) {
            // Checked again with the next data load.
        }
    };

    private void notifyApplyUpdatesToIssuesOnStorage() {
        DataWebServicesHelperCallback callback = dataWebServicesHelperCallbackWeakReference.get();
        if (callback != null) {
            callback.applyUpdatesToIssuesOnStorage();
        }
    }

    // MARK: - Push registration

    /**
     * Registers the device's push token at the kiosk; the answer is not used.
     */
    public void sendRegistrationToServer(String token) {
        if (Utils.isEmptyString(token)) {
            return;
        }

        Map<String, String> parameters = new HashMap<>();
        parameters.put(GenericConst.REGISTRATION_ID_PARAM, token);

        new WebserviceProxy.WebserviceProxyBuilder(this, REGISTER_DEVICE_URL)
                .withParameters(parameters)
                .build()
                .callWebservice();
    }

    // MARK: - Shared steps

    /**
     * @return a new map holding the signed-in corporate account's login and token, if any
     */
    private Map<String, String> getAccountParameters() {
        Map<String, String> parameters = new HashMap<>();
        CorporateData.CorporateAccount account = SecureDataHandler.getSecureDataHandler()
                .getCorporateData().getSignedInCorporateAccount();
        if (!account.isNil() && account.isAccountSignedIn()) {
            parameters.put(GenericConst.LOGIN, account.getCorporateLogin());
            if (!TextUtils.isEmpty(account.getKioskUserToken())) {
                parameters.put(GenericConst.KIOSK_USER_TOKEN, account.getKioskUserToken());
            }
        }
        return parameters;
    }

    /**
     * Adds (or replaces, by content id) each issue of the array in the model.
     */
    private void addIssuesToModel(JSONArray issues) {
        for (JSONObject issueJSON : getObjects(issues)) {
            try {
                Issue issue = new Issue();
                issue.fillObjectFromJSON(issueJSON);
                genericMagDataHolder.addIssue(issue);
            } catch (JSONException e) {
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            }
        }
    }

    /**
     * Writes every loaded issue to "content_list", read back at the next start.
     */
    private void saveCachedIssues() {
        JSONArray contentList = new JSONArray();
        for (Issue issue : genericMagDataHolder.getLoadedIssuesList()) {
            contentList.put(issue.parseToJSON());
        }
        GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(this, CONTENT_LIST_FILE_NAME, contentList.toString(), null);
    }

    /**
     * @return the objects of the array, skipping (and reporting) any non-object; empty for null
     */
    private static List<JSONObject> getObjects(JSONArray jsonArray) {
        List<JSONObject> objects = new ArrayList<>();
        if (jsonArray == null) {
            return objects;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                objects.add(jsonArray.getJSONObject(i));
            } catch (JSONException e) {
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            }
        }
        return objects;
    }
}
