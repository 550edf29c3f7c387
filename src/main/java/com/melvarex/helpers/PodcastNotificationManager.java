/*
 * Builds and posts one media-style notification for podcast playback from a MediaSessionCompat's
 * metadata. Callers chain setSession and setDescription, then call showPlayNotification for the
 * paused state (play and close, dismissible) or showPauseNotification for the playing state (pause
 * and close, ongoing). cancelNotification removes it. A single builder is reused, so each show
 * call clears earlier actions and applies the fields again. Each action button is a PendingIntent
 * that opens MainActivity with a player action string and a podcast category extra.
 */
package com.melvarex.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.melvarex.myguitarmag.MainActivity;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;

public class PodcastNotificationManager extends ContextWrapper
{
    /**
     * Used as the notification id for notify and cancel and as the request code of every action
     * PendingIntent. Those intents still stay distinct because PendingIntent matching compares the
     * intent action.
     */
    private static final int NOTIFICATION_ID = 810;
    /**
     * FLAG_ONE_SHOT, plus FLAG_IMMUTABLE where the platform has it: Android 12 rejects a
     * PendingIntent that does not state its mutability once the app targets it.
     */
    private static final int ACTION_PENDING_INTENT_FLAGS = PendingIntent.FLAG_ONE_SHOT
            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    private final NotificationManagerCompat notificationManager;
    private final NotificationCompat.Builder notificationBuilder;
    private MediaSessionCompat mediaSession;
    private String description;

    public PodcastNotificationManager(Context base)
    {
        super(base);

        notificationManager = NotificationManagerCompat.from(getBaseContext());
        // On Android 8 and later the notification shows only if a channel with this id exists.
        notificationBuilder = new NotificationCompat.Builder(getBaseContext(),
                getString(R.string.audio_notification_channel_id));
    }

    public PodcastNotificationManager setSession(MediaSessionCompat session)
    {
        mediaSession = session;
        return this;
    }

    public PodcastNotificationManager setDescription(String description)
    {
        this.description = description;
        return this;
    }

    /**
     * Without a session only the icon, timestamp and visibility are set. Title, style and icon
     * left from an earlier call stay on the reused builder.
     */
    private void setUpNotificationBuilder()
    {
        notificationBuilder.setSmallIcon(R.drawable.ic_podcast);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        if (mediaSession == null)
            return;

        MediaControllerCompat mediaController = mediaSession.getController();
        // Needs metadata set on the session, since its description supplies the title, subtitle
        // and icon.
        MediaMetadataCompat mediaMetadata = mediaController.getMetadata();
        MediaDescriptionCompat mediaDescription = mediaMetadata.getDescription();

        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mediaSession.getSessionToken())
                .setShowActionsInCompactView(0, 1);

        notificationBuilder.setStyle(mediaStyle);

        notificationBuilder.setContentTitle(mediaDescription.getTitle());
        notificationBuilder.setContentText(mediaDescription.getSubtitle());
        notificationBuilder.setContentIntent(mediaController.getSessionActivity());

        // Falls back to the launcher icon when the metadata carries no bitmap.
        if (mediaDescription.getIconBitmap() == null)
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
                    R.mipmap.ic_launcher));
        else
            notificationBuilder.setLargeIcon(mediaDescription.getIconBitmap());

        if (!Utils.isEmptyString(description))
        {
            notificationBuilder.setSubText(description);
        }
    }

    // Not playing
    public void showPlayNotification()
    {
        setUpNotificationBuilder();

        // Not ongoing, so the user can swipe the paused notification away.
        notificationBuilder.setOngoing(false);

        // The builder is reused, so without clearing, every call would append another set of
        // buttons.
        notificationBuilder.mActions.clear();

        // Play
        Intent playIntent = getNotificationIntent();
        playIntent.setAction("com.melvarex.myguitarmag.audioplayer.ACTION_PLAY");
        PendingIntent playPendingIntent = PendingIntent.getActivity(getBaseContext(), NOTIFICATION_ID,
                playIntent, ACTION_PENDING_INTENT_FLAGS);
        NotificationCompat.Action playAction = new NotificationCompat.Action(
                android.R.drawable.ic_media_play, getString(R.string.play),
                playPendingIntent);
        notificationBuilder.addAction(playAction);

        // Close
        addClosePlayerAction();

        // Posting under the same id replaces the earlier notification instead of adding a second
        // one.
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    // Playing
    public void showPauseNotification()
    {
        setUpNotificationBuilder();

        // Ongoing while playing, so the notification cannot be swiped away.
        notificationBuilder.setOngoing(true);

        notificationBuilder.mActions.clear();

        // Pause action
        Intent pauseIntent = getNotificationIntent();
        pauseIntent.setAction("com.melvarex.myguitarmag.audioplayer.ACTION_PAUSE");
        PendingIntent pausePendingIntent = PendingIntent.getActivity(getBaseContext(), NOTIFICATION_ID,
                pauseIntent, ACTION_PENDING_INTENT_FLAGS);
        NotificationCompat.Action pauseAction = new NotificationCompat.Action(
                android.R.drawable.ic_media_pause, getString(R.string.pause),
                pausePendingIntent);
        notificationBuilder.addAction(pauseAction);

        // Close
        addClosePlayerAction();

        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    private void addClosePlayerAction()
    {
        Intent cancelIntent = getNotificationIntent();
        cancelIntent.setAction("com.melvarex.myguitarmag.audioplayer.ACTION_STOP");
        PendingIntent cancelPendingIntent = PendingIntent.getActivity(getBaseContext(), NOTIFICATION_ID,
                cancelIntent, ACTION_PENDING_INTENT_FLAGS);
        NotificationCompat.Action cancelAction = new NotificationCompat.Action(
                android.R.drawable.ic_menu_close_clear_cancel, getString(com.melvarex.fcframework.R.string.close),
                cancelPendingIntent);
        notificationBuilder.addAction(cancelAction);
    }

    private Intent getNotificationIntent()
    {
        final Intent activityIntent = new Intent(getBaseContext(), MainActivity.class);
        activityIntent.putExtra("intent_category", "com.melvarex.myguitarmag.category.PODCAST");
        // SINGLE_TOP with CLEAR_TOP delivers the intent to an existing MainActivity through
        // onNewIntent and removes activities above it, rather than starting another copy.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return activityIntent;
    }

    public void cancelNotification()
    {
        notificationManager.cancel(NOTIFICATION_ID);
    }
}
