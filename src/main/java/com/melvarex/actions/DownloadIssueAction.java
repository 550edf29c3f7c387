package com.melvarex.actions;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.Toast;

import com.melvarex.helpers.DownloadManager;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.myguitarmag.R;

/**
 * Hands an issue to the DownloadManager queue. The parts to fetch must already be marked on the
 * issue (addPartToBeDownloaded). Callers decide whether the issue may be downloaded (owned, or a
 * preview); this action only applies the user's Wi-Fi-only setting.
 * <p>
 * An issue already in the queue is not added twice; if it is the paused head of the queue, it
 * is resumed.
 */
public class DownloadIssueAction {

    private DownloadIssueAction() {
    }

    public static void execute(Context context, Issue issue) {
        // The nil issue is what the DownloadManager returns when its queue is empty.
        if (issue == null || issue.isNil()) {
            return;
        }

        // With the Wi-Fi-only setting, nothing is queued or resumed while not on Wi-Fi.
        if (AppParameters.DOWNLOAD_ON_WIFI_ONLY && !isConnectedToWifi(context)) {
            Toast.makeText(context, R.string.download_wifi_only_message, Toast.LENGTH_LONG).show();
            return;
        }

        DownloadManager.getDownloadManager().downloadIssue(issue);
    }

    @SuppressWarnings("deprecation")
    private static boolean isConnectedToWifi(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities = network == null ? null
                    : connectivityManager.getNetworkCapabilities(network);
            return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        }

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
