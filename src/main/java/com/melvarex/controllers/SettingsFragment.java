/*
 * Preference screen for push, Wi-Fi-only downloads and external storage, plus read-only rows for
 * the app version, reader status and the device's ANDROID_ID. onCreatePreferences registers the
 * fragment on EventBus and as a SharedPreferences listener, and onDestroy removes both. The
 * storage rows are set up in onViewCreated because StorageOptionHelper and its messages need the
 * view. Preference changes are copied into AppParameters or trigger a path reset and library
 * refresh through WorkerFragment. Worker events for the start and end of a content transfer lock
 * and unlock the storage rows.
 */
package com.melvarex.controllers;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.melvarex.events.PushActivationEvent;
import com.melvarex.events.WorkerEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.StorageOptionHelper;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.AppParameters;
import com.melvarex.myguitarmag.BuildConfig;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private SharedPreferences userPrefs;
    private StorageOptionHelper storageOptionHelper;
    private View parentView;
    private SwitchPreferenceCompat externalStoragePref;
    private Preference transferContentPref;
    /**
     * Cached from the stored external-storage value by setTransferContentActionMessage; it decides
     * which transfer dialog message is shown.
     */
    private boolean externalStorageActivated;
    private WorkerFragment workerFragment;

    /**
     * Must match the keys in app_preferences. The click listener compares against TRANSFER_CONTENT
     * and APPLICATION_UUID, so the string resources used for lookup must hold the same values.
     */
    private final static String ACTIVATE_PUSH = "activate_push";
    private final static String EXTERNAL_STORAGE = "external_storage";
    private final static String WIFI_ONLY = "wifi_only";
    private final static String APPLICATION_UUID = "application_uuid";
    private final static String TRANSFER_CONTENT = "transfer_content";
    /**
     * Task ids matched in onWorkerEventReceived to lock and unlock the storage rows.
     */
    public final static String TRANSFER_STARTED_TASK_ID = "transfer_started_task";
    public final static String TRANSFER_COMPLETED_TASK_ID = "transfer_completed_task";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        EventBus.getDefault().register(this);
        workerFragment = WorkerFragment.getWorkerFragment();
        addPreferencesFromResource(R.xml.app_preferences);
        userPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        // Registered before configurePreferenceScreen, so if the push switch is forced off when
        // the stored value was true, onSharedPreferenceChanged already mirrors that into
        // AppParameters.
        userPrefs.registerOnSharedPreferenceChangeListener(this);
        configurePreferenceScreen();
    }

    private void configurePreferenceScreen() {
        configureActivatePushOption();
        configureAppVersionInfo();
        configureAppStatusInfo();
        configureAppUUIDInfo();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The storage setup runs here rather than in onCreatePreferences because the helper's
        // messages need parentView; userPrefs has already been set by then.
        parentView = view;
        storageOptionHelper = new StorageOptionHelper(getContext());
        configureExternalStorageOption();
    }

    private void configureActivatePushOption() {
        SwitchPreferenceCompat pushPref = findPreference(ACTIVATE_PUSH);
        // When system notifications are off, the switch is forced unchecked and locked; otherwise
        // it keeps its stored value.
        if (!NotificationManagerCompat.from(requireContext()).areNotificationsEnabled()) {
            pushPref.setChecked(NotificationManagerCompat.from(requireContext()).areNotificationsEnabled());
            pushPref.setEnabled(false);
        }
    }

    private void configureExternalStorageOption() {
        externalStoragePref = findPreference(EXTERNAL_STORAGE);

        transferContentPref = findPreference(getString(R.string.transfer_content_key_name));
        setTransferContentActionMessage();
        transferContentPref.setOnPreferenceClickListener(onPreferenceClickListener);

        // With fewer than two root directories, for example internal storage only, the option is
        // forced off and locked. If it was on, the change listener runs
        // updateExternalStorageOption.
        if (GenericMagDataHolder.getSharedInstance().getAllRootDirectories().size() < 2) {
            externalStoragePref.setChecked(false);
            setExternalStorageEnabled(false);
        } else if (workerFragment.isTransferringAppFiles()) {
            setExternalStorageEnabled(false);
            storageOptionHelper.showTransferInProgressMessage(parentView);
        }
    }

    private void setExternalStorageEnabled(boolean enabled) {
        externalStoragePref.setEnabled(enabled);
        transferContentPref.setEnabled(enabled);
    }

    private void configureAppVersionInfo() {
        findPreference(getString(R.string.application_version_key_name)).setSummary(BuildConfig.VERSION_NAME);
    }

    private void configureAppStatusInfo() {
        Preference statusPref = findPreference(getString(R.string.application_status_key_name));
        // Both flags give the combined summary and one flag gives its own; with neither, the row
        // is hidden.
        if (AppParameters.IS_FREE_DEVICE && AppParameters.IS_MOZZO_READER_DEVICE) {
            statusPref.setSummary(getString(R.string.mozzo_and_free_reader_device_mode));
        } else if (AppParameters.IS_FREE_DEVICE) {
            statusPref.setSummary(getString(R.string.free_reader_mode));
        } else if (AppParameters.IS_MOZZO_READER_DEVICE) {
            statusPref.setSummary(getString(R.string.mozzo_reader_mode));
        } else {
            statusPref.setVisible(false);
        }
    }

    private void configureAppUUIDInfo() {
        String uuid = getUUID();
        Preference uuidPref = findPreference(getString(R.string.application_uuid_key_name));
        SpannableString uuidContent = new SpannableString(uuid);
        // The whole string, from 0 to its length, is underlined to mark the id as tappable.
        uuidContent.setSpan(new UnderlineSpan(), 0, uuidContent.length(), 0);
        uuidPref.setSummary(uuidContent);
        uuidPref.setOnPreferenceClickListener(onPreferenceClickListener);
    }

    private String getUUID() {
        return Settings.Secure.getString(getContext().getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Shared by the transfer and UUID rows and dispatched on the key. It returns false in both
     * cases, so the preference's default click handling still runs.
     */
    private final Preference.OnPreferenceClickListener onPreferenceClickListener = preference -> {
        if (TextUtils.equals(preference.getKey(), TRANSFER_CONTENT)) {
            int messageId;
            // With external storage on, the dialog offers the move to external storage; otherwise
            // it offers the move to internal storage.
            if (externalStorageActivated) {
                messageId = R.string.move_to_external_storage_message;
            } else {
                messageId = R.string.move_to_internal_storage_message;
            }
            storageOptionHelper.showContentTransferDialog(messageId, parentView);
        } else if (TextUtils.equals(preference.getKey(), APPLICATION_UUID)) {

            // saves the uuid in the clipboard
            ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies the ANDROID_ID as plain text under the uuid label, then confirms with a
            // toast.
            clipboardManager.setPrimaryClip(ClipData.newPlainText(getString(R.string.uuid), getUUID()));

            Toast.makeText(getActivity(), getString(R.string.saved_to_clip_board), Toast.LENGTH_SHORT).show();

        }
        return false;
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWorkerEventReceived(WorkerEvent event) {
        String taskId = event.getTaskId();
        // A transfer start locks the storage rows; completion unlocks them and lets the helper
        // report the result.
        if (TextUtils.equals(taskId, TRANSFER_STARTED_TASK_ID)) {
            setExternalStorageEnabled(false);
        } else if (TextUtils.equals(taskId, TRANSFER_COMPLETED_TASK_ID)) {
            setExternalStorageEnabled(true);
            storageOptionHelper.handleContentTransferCompletion(parentView);
        }
    }

    /***** Preferences management *****/
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (TextUtils.equals(key, ACTIVATE_PUSH)) {
            // A missing key counts as enabled (default true); PushActivationEvent is posted only
            // when push ends up enabled.
            AppParameters.PUSH_DISABLED = !sharedPreferences.getBoolean(key, true);
            AnalyticsManager.getAnalyticsManagerInstance().setUserProperty("état_activation_push",
                    AppParameters.PUSH_DISABLED ? "desactivé" : "activé");

            if (!AppParameters.PUSH_DISABLED) {
                EventBus.getDefault().post(new PushActivationEvent());
            }

        } else if (TextUtils.equals(key, WIFI_ONLY)) {
            // A missing key means downloads are allowed on any network.
            AppParameters.DOWNLOAD_ON_WIFI_ONLY = sharedPreferences.getBoolean(key, false);
        } else if (TextUtils.equals(key, EXTERNAL_STORAGE)) {
            updateExternalStorageOption();
        }
    }

    private void updateExternalStorageOption() {

        // File paths are rebuilt first, then the worker resolves the issue path, then the
        // stored-issues map is refreshed in the background, so the refresh sees the new location.
        GenericMagDataHolder.getSharedInstance().setupFilePaths();
        workerFragment.resolveIssueFilePath();
        workerFragment.launchBackgroundTask("refresh_library_task",
                () -> LocalStorageManager.getLocalStorageManagerSharedInstance().refreshStoredIssuesMap());

        setTransferContentActionMessage();
    }

    private void setTransferContentActionMessage() {
        // Re-reads the stored flag so later transfer clicks pick the matching message.
        externalStorageActivated = userPrefs.getBoolean(EXTERNAL_STORAGE, false);
        int actionTitle;
        if (externalStorageActivated) {
            actionTitle = R.string.move_to_external_storage;
        } else {
            actionTitle = R.string.move_to_internal_storage;
        }
        transferContentPref.setSummary(actionTitle);
    }

    @Override
    public void onDestroy() {
        // Unregisters from both EventBus and SharedPreferences, matching the registrations in
        // onCreatePreferences.
        EventBus.getDefault().unregister(this);
        userPrefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }
}
