/*
 * Hosts the app's single screen: a bottom navigation bar swaps content fragments into one
 * container, while three headless fragments, found or added by tag, carry downloads, data
 * web-service calls and podcast playback across recreation. onCreate wires these in a fixed order,
 * because the work fragment's setup can select the home tab and so needs the navigation listener
 * already attached. Intents delivered to a running instance through onNewIntent are routed by a
 * category extra to download or podcast handling. EventBus events drive the audio player view and
 * interstitial ads. Each new tab selection counts toward an interstitial, and that count survives
 * recreation through the saved-state bundle.
 */
package com.melvarex.myguitarmag;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import com.melvarex.actions.DownloadIssueAction;
import com.melvarex.actions.ReadIssueAction;
import com.melvarex.controllers.BookmarksParentFragment;
import com.melvarex.controllers.DialogFragmentDelegate;
import com.melvarex.controllers.LibraryFragment;
import com.melvarex.controllers.MCSearchParentFragment;
import com.melvarex.controllers.OverviewFragment;
import com.melvarex.controllers.PlusSectionFragment;
import com.melvarex.controllers.RssFeedParentFragment;
import com.melvarex.controllers.SASInterstitialHelper;
import com.melvarex.events.DisplayInterstitialEvent;
import com.melvarex.events.PodcastEvent;
import com.melvarex.fcframework.helpers.FCAdManager;
import com.melvarex.fcframework.model.FCAdType;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.PersistentDialog;
import com.melvarex.helpers.PodcastManager;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.utils.ObservableHandler;
import com.melvarex.views.widget.AudioPlayerView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements DialogFragmentDelegate so dialog fragments can report when they are shown and
 * dismissed, and isFragmentDialogShown exposes that state to callers.
 */
public class MainActivity extends AppCompatActivity implements DialogFragmentDelegate {

    // MARK: Constants
    private static final String SAS_INTERSTITIAL_COUNT = "sasInterstitialCount";
    /**
     * Id of the delayed task that ends the back-to-exit window; a fixed id lets onBackPressed
     * check whether that task is still pending.
     */
    private static final int TASK_ID = 201;

    /**
     * Assigned in onCreate and cleared in this instance's onDestroy; displayNetworkErrorDialog
     * shows its dialog through this instance's fragment manager.
     */
    private static MainActivity activity;

    // MARK: Private variables
    private boolean isToastShown;
    private boolean isFragmentDialogShown;
    /**
     * Id of the tab last acted on. It starts at 0, which is never a resource id, so the first
     * selection is never treated as a repeat.
     */
    private int previousMenuId;

    /**
     * Last back-press toast; only its non-null state is checked, together with isToastShown.
     */
    private Toast toast;

    private BottomNavigationView bottomNavigationView;
    private DownloadManager downloadManager;
    private WorkerFragment workerFragment;
    /**
     * Held weakly so a registered fragment is not kept alive by the activity; get() returning null
     * means there is no delegate.
     */
    private WeakReference<BackButtonDelegate> backButtonDelegateWeakReference;

    private SASInterstitialHelper sasInterstitialHelper;

    private AudioPlayerViewController audioPlayerViewController;
    private PodcastManager podcastManager;
    private ObservableHandler backPressHandler;

    /**
     * RSS feed name handed from showRssFragmentForName to the navigation listener, which passes it
     * to the new feed fragment and then resets it to an empty string.
     */
    private String selectedRssFeedTitle;

    // MARK: - Protected methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize container view
        setContentView(R.layout.activity_main);

        activity = this;

        // Registered here and unregistered in onDestroy, so podcast and interstitial events arrive
        // for the activity's whole lifetime, even while it is stopped; the interstitial handler
        // checks the resumed state itself.
        EventBus.getDefault().register(this);

        // Parses user preferences
        parseUserPreferences();

        // Setup bottom navigation view in order to select which fragment to display in the container
        bottomNavigationView = findViewById(R.id.bottom_navigation);
        // The listener must be attached before the helper fragments start, because
        // startWorkFragment may call showOverview, which loads a fragment only through this
        // listener.
        bottomNavigationView.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener);

        // Created before any tab can be selected, since the listener calls into it on every new
        // selection.
        sasInterstitialHelper = new SASInterstitialHelper(this);

        // After bottom navigation view handler implementation, we can init all helpers involved in fragments flow:
        // Initialize Download management service fragment
        startDownloadFragment();
        // Initialize Work fragment used for the data webservice calls
        startWorkFragment();
        // Initialize Podcast manager
        startPodcastFragment();

        // Starts as an empty reference so onBackPressed can call get() without a null check on the
        // reference itself.
        backButtonDelegateWeakReference = new WeakReference<>(null);

        // On a fresh start, startWorkFragment has usually already called showOverview; this second
        // call finds home recorded in previousMenuId, so the listener returns without reloading.
        // On recreation the fragment manager restores the content fragment, so only the
        // interstitial count is restored; getInt gives 0 if the key is absent.
        if (savedInstanceState == null) {
            // We only display the overview when not coming from an older instance's state
            showOverview();
        } else {
            // We restore SAS interstitial count
            sasInterstitialHelper.setCurrentCount(savedInstanceState.getInt(SAS_INTERSTITIAL_COUNT));
        }

        configureNotificationChannel();
        // Bound to the main looper so the reset runnable posted in onBackPressed runs on the UI
        // thread, where isToastShown is read.
        backPressHandler = new ObservableHandler(Looper.getMainLooper());
    }

    private void parseUserPreferences() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The push switch defaults to on, so a missing preference gives PUSH_DISABLED false; the
        // wifi-only switch defaults to off.
        AppParameters.PUSH_DISABLED = !sharedPref.getBoolean(getString(R.string.activate_push_key_name), true);
        AnalyticsManager.getAnalyticsManagerInstance().setUserProperty("état_activation_push", AppParameters.PUSH_DISABLED? "désactivé" : "activé");
        AppParameters.DOWNLOAD_ON_WIFI_ONLY = sharedPref.getBoolean(getString(R.string.wifi_only_key_name), false);
    }

    private void configureNotificationChannel() {
        // Create the NotificationChannels, only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<NotificationChannel> notificationChannels = new ArrayList<>();

            NotificationChannel firebaseChannel = new NotificationChannel(getString(R.string.firebase_notification_channel_id),
                    getString(R.string.firebase_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannels.add(firebaseChannel);

            NotificationChannel downloadNotificationChannel = new NotificationChannel(getString(R.string.download_notification_channel_id),
                    getString(R.string.download_notification_channel_name), NotificationManager.IMPORTANCE_LOW);
            notificationChannels.add(downloadNotificationChannel);

            NotificationChannel audioChannel = new NotificationChannel(getString(R.string.audio_notification_channel_id),
                    getString(R.string.audio_notification_channel_name), NotificationManager.IMPORTANCE_LOW);
            notificationChannels.add(audioChannel);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // Runs on every onCreate; creating a channel whose id already exists keeps the user's
            // settings for that channel.
            notificationManager.createNotificationChannels(notificationChannels);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the interstitial counter so navigations already counted are not lost when the
        // activity is recreated, for example on rotation.
        outState.putInt(SAS_INTERSTITIAL_COUNT, sasInterstitialHelper.getCurrentCount());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only intents delivered to an existing instance reach processIntentAction; onCreate does
        // not pass the launch intent there.
        processIntentAction(intent);
        super.onNewIntent(intent);
    }

    private void processIntentAction(Intent intent) {
        // A missing extra gives null, which matches neither category, so the intent is ignored.
        String intentCategory = intent.getStringExtra("intent_category");
        if (TextUtils.equals(intentCategory, "com.melvarex.myguitarmag.category.DOWNLOAD")) {
            handleDownloadIntent(intent);
        }
        else if (TextUtils.equals(intentCategory, "com.melvarex.myguitarmag.category.PODCAST")) {
            handlePodcastIntent(intent);
        }
    }

    private void handleDownloadIntent(Intent intent) {
        GenericMagDataHolder dataHolder = GenericMagDataHolder.getSharedInstance();
        // The issue is looked up before the action is read. Cancel and read use it, resume uses
        // the download manager's current issue instead, and stop needs no issue.
        final Issue issue = dataHolder.getIssueByContentId(intent.getStringExtra("contentId"));
        if (intent.getAction() != null) {
            String pendingIntentAction = intent.getAction();

            switch (pendingIntentAction) {
                case "com.melvarex.myguitarmag.action.CANCEL_DOWNLOAD":
                    downloadManager.cancelDownload(issue);
                    break;
                case "com.melvarex.myguitarmag.action.RESUME_DOWNLOAD":
                    DownloadIssueAction.execute(getBaseContext(), downloadManager.getCurrentlyDownloadingIssue());
                    break;
                case "com.melvarex.myguitarmag.action.STOP_DOWNLOAD":
                    downloadManager.stopDownload();
                    break;
                case "com.melvarex.myguitarmag.action.READ":
                    // Cancel all notifications
                    NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
                    notificationManagerCompat.cancelAll();
                    new ReadIssueAction(this).execute(issue);
                    break;
                default:
                    break;
            }
        }
    }

    private void handlePodcastIntent(Intent intent) {
        podcastManager.handlePodcastIntent(intent);
    }

    private void startDownloadFragment() {
        // The fragment manager restores tagged fragments after recreation, so this lookup reuses
        // the existing instance; a new one is added only when none is found.
        downloadManager = (DownloadManager) getSupportFragmentManager().findFragmentByTag("download_fragment");

        if (downloadManager == null) {
            downloadManager = new DownloadManager();

            // add the fragment
            getSupportFragmentManager().beginTransaction().add(downloadManager, "download_fragment").commitAllowingStateLoss();
        }
    }

    private void startWorkFragment() {
        // Find the retained fragment
        workerFragment = (WorkerFragment) getSupportFragmentManager().findFragmentByTag("work_fragment");

        if (workerFragment == null) {
            workerFragment = new WorkerFragment();

            // add the fragment
            getSupportFragmentManager().beginTransaction().add(workerFragment, "work_fragment").commitAllowingStateLoss();

            // The home tab is selected here only when the work fragment had to be created.
            showOverview();
        }
    }

    private void startPodcastFragment() {
        podcastManager = (PodcastManager) getSupportFragmentManager().findFragmentByTag("podcast_fragment");
        if (podcastManager == null) {
            podcastManager = new PodcastManager();
            getSupportFragmentManager().beginTransaction().add(podcastManager, "podcast_fragment").commitAllowingStateLoss();
        }

        // Pass this fragment to the AudioPlayerViewController
        AudioPlayerView audioPlayerView = findViewById(R.id.audio_player_view);
        // A new controller is built on every onCreate, even when the podcast fragment is reused,
        // because the player view belongs to the newly inflated layout.
        audioPlayerViewController = new AudioPlayerViewController(podcastManager, audioPlayerView);
    }

    private boolean isActivityResumed() {
        // True only between onResume and onPause.
        return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sets up the player view again each time the activity becomes visible.
        audioPlayerViewController.setUpAudioPlayerView();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads data each time the activity returns from the stopped state, passing true; the
        // retry button of the network error dialog passes false.
        workerFragment.launchDataWebServicesCalls(true);
    }

    public void displayNetworkErrorDialog() {
        // Shows the dialog through the static instance's fragment manager; its retry button reruns
        // the data calls with false.
        PersistentDialog.newInstance(getString(R.string.app_name), getString(R.string.internet_first_launch),
                R.string.retry, () -> workerFragment.launchDataWebServicesCalls(false))
                .show(activity.getSupportFragmentManager(), "persistent_dialog_tag");
    }

    // MARK: - Public methods

    public void setBackButtonDelegate(BackButtonDelegate delegate) {
        // Replaces any previous delegate; passing null clears it.
        backButtonDelegateWeakReference = new WeakReference<>(delegate);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onPodcastEvent(PodcastEvent event) {
        // MAIN_ORDERED queues the event on the main thread even when it is posted from the main
        // thread, so the controller never runs inside the poster's call.
        audioPlayerViewController.handlePodcastEvent(event);
    }

    public boolean isFragmentDialogShown() {
        return isFragmentDialogShown;
    }

    public void showOverview() {
        // Selecting the item runs the navigation listener, which loads the overview. Setting
        // previousMenuId afterwards also covers the case where the listener returned early.
        bottomNavigationView.setSelectedItemId(R.id.action_home);
        previousMenuId = R.id.action_home;
    }

    public void showRssFragmentForName(String rssName) {
        // Finds the tab by its title, not its id. If no item's title equals the rss_feed string,
        // nothing changes and the name is not stored.
        final Menu menu = bottomNavigationView.getMenu();
        int size = menu.size();
        for (int i = 0; i < size; i++) {
            MenuItem item = menu.getItem(i);
            if (TextUtils.equals(item.getTitle(), getString(R.string.rss_feed))) {
                // Stored before the selection so the listener can read it. If the RSS tab is
                // already current, the listener returns early and the name stays stored for the
                // next time the tab is loaded.
                selectedRssFeedTitle = rssName;
                bottomNavigationView.setSelectedItemId(item.getItemId());
                previousMenuId = item.getItemId();
                break;
            }
        }
    }

    // MARK: - Private methods

    private final BottomNavigationView.OnNavigationItemSelectedListener onNavigationItemSelectedListener
            = (MenuItem item) -> {
        int itemId = item.getItemId();
        // Marked as checked before the repeat test, so reselecting the current tab still shows it
        // checked.
        item.setChecked(true);

        if (itemId == previousMenuId) { // Prevent reloading fragment if current menu button already selected
            return true;
        }
        previousMenuId = itemId;

        // Count this navigation towards the SAS interstitial display
        incrementSASInterstitialCount();

        // Tabs are told apart by title string, so changing a string resource changes which branch
        // runs. A title matching no branch still counts toward the interstitial but loads nothing.
        String title = item.getTitle().toString();
        if (TextUtils.equals(title, getString(R.string.home))) {
            loadFragment(new OverviewFragment());
        } else if (TextUtils.equals(title, getString(R.string.rss_feed))) {
            loadFragment(RssFeedParentFragment.newInstance(selectedRssFeedTitle));
            // Reset after the fragment is built, so a given name is used for one visit only.
            selectedRssFeedTitle = "";
        } else if (TextUtils.equals(title, getString(R.string.rvf_search)) || TextUtils.equals(title, getString(R.string.mci_search))) {
            // Both search titles share one fragment type, which is told which search it is by the
            // title passed in.
            loadFragment(MCSearchParentFragment.newInstance(title));
        } else if (TextUtils.equals(title, getString(R.string.my_editions))) {
            loadFragment(new LibraryFragment());
        } else if (TextUtils.equals(title, getString(R.string.bookmarks))) {
            loadFragment(new BookmarksParentFragment());
        } else if (TextUtils.equals(title, getString(R.string.more))) {
            loadFragment(new PlusSectionFragment());
        }

        return true;
    };

    private void incrementSASInterstitialCount() {
        // Each counted navigation either shows the ad or increments the count; when display is
        // allowed, the count is not incremented here.
        if (sasInterstitialHelper.isInterstitialAllowedToDisplay()) {
            sasInterstitialHelper.displaySASInterstitial(AppParameters.SAS_SITE_ID, AppParameters.SAS_INTERSTITIAL_PAGE_ID, AppParameters.SAS_INTERSTITIAL_FORMAT_ID);
        } else {
            sasInterstitialHelper.incrementCount();
        }
    }

    private void loadFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_fragment_container, fragment);
        transaction.addToBackStack(null);
        // commitAllowingStateLoss lets a tab change commit even after state was saved; in that
        // case the change may be lost if the activity is then recreated.
        transaction.commitAllowingStateLoss();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onDisplayInterstitialEventReceived(DisplayInterstitialEvent event) {
        // Only display the interstitial while the activity is resumed
        if (!isActivityResumed()) {
            return;
        }

        // Events carrying any other ad type are ignored.
        if (event.getFcAdType() == FCAdType.INTERSTITIAL) {
            // The lambda sends the selection tag only if FCAdManager invokes it. The display tag
            // on the next line is sent right after the request, without waiting for that callback.
            FCAdManager.getInstance(this).displayInterstitial(this, () ->
                    sendInterstitialTag(event, "interstitiel_selectionné"));

            sendInterstitialTag(event, "interstitiel_affiché");
        }
    }

    private void sendInterstitialTag(DisplayInterstitialEvent event, String tagName) {
        // Each tag carries the ad's name under the parameter "nom".
        AnalyticTag analyticTag = AnalyticTag.newInstance(tagName);
        analyticTag.addParameter("nom", event.getAdName());
        AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTag);
    }

    @Override
    public void onShowDialog() {
        isFragmentDialogShown = true;
    }

    @Override
    public void onDismissDialog() {
        isFragmentDialogShown = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // A live delegate gets the first chance. The exit logic runs only when there is no
        // delegate or it returns false.
        if (backButtonDelegateWeakReference.get() == null
                || !backButtonDelegateWeakReference.get().onBackButtonPressedEventHandled()) {
            // For example, a press at 0 ms shows the toast and schedules the reset for 2000 ms. A
            // second press at 1500 ms finds isToastShown true and closes the task, while one at
            // 2500 ms starts over with a new toast.
            if (toast != null && isToastShown) {
                // Closes the application on the second back press
                finishAndRemoveTask();
            } else {
                // Creates a new toast with "tap again to exit" message
                toast = Toast.makeText(this, getString(R.string.back_toast_message), Toast.LENGTH_SHORT);

                // Displays the new toast
                toast.show();
                isToastShown = true;

                // Checking TASK_ID keeps only one reset pending, so repeated presses do not stack
                // runnables.
                if (!backPressHandler.hasActiveRunnable(TASK_ID)) {
                    Runnable r = () -> {
                        isToastShown = false;
                        backPressHandler.removeCallbacks();
                    };
                    backPressHandler.postDelayed(TASK_ID, 2000L, r);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the ad helper and stops event delivery before the base class tears the activity
        // down.
        sasInterstitialHelper.destroySASInterstitial();
        EventBus.getDefault().unregister(this);
        // A newer instance may already have taken the field.
        if (activity == this) {
            activity = null;
        }
        super.onDestroy();
    }
}
