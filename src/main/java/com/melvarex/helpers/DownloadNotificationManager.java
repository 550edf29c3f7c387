package com.melvarex.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.melvarex.myguitarmag.MainActivity;
import com.melvarex.myguitarmag.R;

/**
 * Posts the download notifications on the download channel. Progress and pause share one
 * notification id, so each replaces the other and cancelNotification removes whichever is shown.
 * A finished issue gets its own notification, tagged with its content id, that opens the reader;
 * it stays after the next issue starts.
 * <p>
 * Every action goes to MainActivity with the extras intent_category (download category) and
 * contentId, and one of the download actions, which MainActivity routes in onNewIntent.
 */
public class DownloadNotificationManager extends ContextWrapper {
    private static final int NOTIFICATION_ID = 811;
    private static final int COMPLETE_NOTIFICATION_ID = 812;

    private final NotificationManagerCompat notificationManager;

    public DownloadNotificationManager(Context base) {
        super(base);

        notificationManager = NotificationManagerCompat.from(getBaseContext());
    }

    // MARK: - Public methods

    /**
     * Ongoing notification with a determinate bar, a pause and a cancel action.
     *
     * @param queueSize issues in the download queue, the running one included
     */
    public void showDownloadProgressNotification(String contentId, String issueName, int progress, int queueSize) {
        NotificationCompat.Builder builder = getNotificationBuilder(android.R.drawable.stat_sys_download)
                .setContentTitle(issueName)
                .setContentText(getString(R.string.download_notification_progress, progress))
                .setSubText(getResources().getQuantityString(R.plurals.download_notification_queue_size,
                        queueSize, queueSize))
                .setProgress(100, progress, false)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(getPendingIntent(null, contentId))
                .addAction(android.R.drawable.ic_media_pause, getString(R.string.download_notification_pause),
                        getPendingIntent("com.melvarex.myguitarmag.action.STOP_DOWNLOAD", contentId))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.download_notification_cancel),
                        getPendingIntent("com.melvarex.myguitarmag.action.CANCEL_DOWNLOAD", contentId));

        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Shown when the running download was paused. The resume action restarts the issue at the
     * head of the queue. It can be swiped away.
     */
    public void showDownloadPendingNotification(int queueSize) {
        NotificationCompat.Builder builder = getNotificationBuilder(android.R.drawable.stat_sys_download_done)
                .setContentTitle(getString(R.string.download_notification_paused))
                .setContentText(getResources().getQuantityString(R.plurals.download_notification_queue_size,
                        queueSize, queueSize))
                .setOngoing(false)
                .setContentIntent(getPendingIntent(null, null))
                .addAction(android.R.drawable.ic_media_play, getString(R.string.download_notification_resume),
                        getPendingIntent("com.melvarex.myguitarmag.action.RESUME_DOWNLOAD", null));

        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Removes the progress notification and posts one per finished issue; a tap opens it in the
     * reader.
     */
    public void showDownloadCompleteNotification(String contentId, String issueName) {
        notificationManager.cancel(NOTIFICATION_ID);

        NotificationCompat.Builder builder = getNotificationBuilder(android.R.drawable.stat_sys_download_done)
                .setContentTitle(issueName)
                .setContentText(getString(R.string.download_notification_complete))
                .setAutoCancel(true)
                .setContentIntent(getPendingIntent("com.melvarex.myguitarmag.action.READ", contentId));

        notificationManager.notify(contentId, COMPLETE_NOTIFICATION_ID, builder.build());
    }

    /**
     * Removes the progress or pause notification. Completed-issue notifications stay.
     */
    public void cancelNotification() {
        notificationManager.cancel(NOTIFICATION_ID);
    }

    // MARK: - Private methods

    private NotificationCompat.Builder getNotificationBuilder(int smallIconResId) {
        return new NotificationCompat.Builder(getBaseContext(), getString(R.string.download_notification_channel_id))
                .setSmallIcon(smallIconResId)
                .setWhen(System.currentTimeMillis())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_LOW);
    }

    /**
     * A null action only brings MainActivity to the front. PendingIntents that differ only by
     * their extras would replace each other, so the request code includes the content id and the
     * action.
     */
    private PendingIntent getPendingIntent(String action, String contentId) {
        // SINGLE_TOP with CLEAR_TOP hands the intent to the running instance's onNewIntent.
        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("intent_category", "com.melvarex.myguitarmag.category.DOWNLOAD");
        intent.putExtra("contentId", contentId);
        if (action != null) {
            intent.setAction(action);
        }

        int requestCode = 31 * (contentId == null ? 0 : contentId.hashCode()) + (action == null ? 0 : action.hashCode());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(getBaseContext(), requestCode, intent, flags);
    }
}
