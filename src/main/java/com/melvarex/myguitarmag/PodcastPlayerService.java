package com.melvarex.myguitarmag;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.melvarex.helpers.PodcastNotificationManager;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.Utils;

import java.io.IOException;

/**
 * Bound service that streams one podcast at a time with a MediaPlayer. PodcastManager binds it and
 * sends commands as Bundles through {@link #executeCommand(Bundle)}; the service answers with local
 * broadcasts "podcast_service_event" whose int "status" is 1 started (with "media_length" in ms),
 * 2 position (with "media_position" in ms, every second while playing), 3 paused, 4 resumed or
 * 5 stopped. PodcastManager relays them as PodcastEvents. While a podcast is started, the media
 * notification (PodcastNotificationManager) shows its title, subtitle and artwork with play/pause
 * and close actions, which come back through MainActivity and PodcastManager.
 * <p>
 * It is not started as a foreground service: it lives while PodcastManager keeps it bound.
 */
public class PodcastPlayerService extends Service {

    // MARK: - Constants

    private static final String PODCAST_ACTION = "podcast_action";
    private static final String PODCAST_SERVICE_EVENT = "podcast_service_event";

    public static final int STATUS_STARTED = 1;
    public static final int STATUS_POSITION = 2;
    public static final int STATUS_PAUSED = 3;
    public static final int STATUS_RESUMED = 4;
    public static final int STATUS_STOPPED = 5;

    /**
     * How far the rewind and forward commands jump.
     */
    private static final int SEEK_STEP_MS = 15000;
    private static final long POSITION_UPDATE_INTERVAL_MS = 1000;
    /**
     * Size the artwork is loaded at for the notification and the media session.
     */
    private static final int ARTWORK_SIZE_PX = 512;

    // MARK: - Private variables

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private MediaPlayer mediaPlayer;
    /**
     * True once the current audio is prepared, so it can be started, paused and sought.
     */
    private boolean isMediaPlayerPrepared;
    /**
     * Playback speed, applied whenever the player runs. Each new audio starts at 1.0, like the new
     * PodcastParams that PodcastManager keeps for it.
     */
    private float audioSpeed = 1.0f;

    private MediaSessionCompat mediaSession;
    private MediaMetadataCompat mediaMetadata;
    private PodcastNotificationManager podcastNotificationManager;
    private CustomTarget<Bitmap> artworkTarget;

    public class LocalBinder extends Binder {
        public PodcastPlayerService getService() {
            return PodcastPlayerService.this;
        }
    }

    // MARK: - Lifecycle

    @Override
    public void onCreate() {
        super.onCreate();

        mediaSession = new MediaSessionCompat(this, "PodcastPlayerService");

        // A tap on the notification brings the running MainActivity back.
        Intent activityIntent = new Intent(this, MainActivity.class);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        mediaSession.setSessionActivity(PendingIntent.getActivity(this, 0, activityIntent, flags));

        podcastNotificationManager = new PodcastNotificationManager(this).setSession(mediaSession);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        releaseMediaPlayer();
        podcastNotificationManager.cancelNotification();
        clearArtwork();
        mediaSession.release();
        super.onDestroy();
    }

    // MARK: - Public methods

    /**
     * Runs the command named by "podcast_action" (GenericConst ACTION_PLAY_NEW_AUDIO and
     * ACTION_AUDIO_*). Unknown or missing commands (MainActivity is exported, so any intent may
     * reach here without an action) are ignored.
     */
    public void executeCommand(Bundle bundle) {
        String action = bundle.getString(PODCAST_ACTION);
        if (action == null) {
            return;
        }

        switch (action) {
            case GenericConst.ACTION_PLAY_NEW_AUDIO:
                playNewAudio(bundle.getString(GenericConst.TITLE), bundle.getString(GenericConst.SUB_TITLE),
                        bundle.getString(GenericConst.AUDIO_MEDIA_URL), bundle.getString(GenericConst.MEDIA_IMAGE_URL));
                break;
            case GenericConst.ACTION_AUDIO_PLAY:
                resume();
                break;
            case GenericConst.ACTION_AUDIO_PAUSE:
                pause();
                break;
            case GenericConst.ACTION_AUDIO_STOP:
                stop();
                break;
            case GenericConst.ACTION_AUDIO_REWIND:
                if (isMediaPlayerPrepared) {
                    seekTo(Math.max(0, mediaPlayer.getCurrentPosition() - SEEK_STEP_MS));
                }
                break;
            case GenericConst.ACTION_AUDIO_FORWARD:
                if (isMediaPlayerPrepared) {
                    seekTo(Math.min(mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition() + SEEK_STEP_MS));
                }
                break;
            case GenericConst.ACTION_AUDIO_SET_SPEED:
                audioSpeed = bundle.getFloat(GenericConst.AUDIO_SPEED, 1.0f);
                // A paused player gets the speed when it resumes, since applying it would restart
                // playback.
                if (isMediaPlayerPlaying()) {
                    applyAudioSpeed();
                }
                break;
            case GenericConst.ACTION_AUDIO_SET_PROGRESS:
                // The progress is a percentage of the duration (the player bar's seek bar).
                if (isMediaPlayerPrepared) {
                    seekTo(Utils.progressToDuration(bundle.getInt(GenericConst.MEDIA_PROGRESS, 0), mediaPlayer.getDuration()));
                }
                break;
            default:
                break;
        }
    }

    public boolean isMediaPlayerPlaying() {
        return isMediaPlayerPrepared && mediaPlayer.isPlaying();
    }

    // MARK: - Private methods

    /**
     * Drops the current audio without a status broadcast (PodcastManager already reports the new
     * one as loading), then prepares the new stream; it starts as soon as it is prepared. A stream
     * that cannot be opened reports stopped.
     */
    private void playNewAudio(String title, String subtitle, String audioUrl, String imageUrl) {
        releaseMediaPlayer();
        podcastNotificationManager.cancelNotification();
        audioSpeed = 1.0f;

        // The notification reads its texts and artwork from the session's metadata.
        mediaMetadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, subtitle)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle)
                .build();
        mediaSession.setMetadata(mediaMetadata);
        loadArtwork(imageUrl);

        if (Utils.isEmptyString(audioUrl)) {
            sendStatus(STATUS_STOPPED);
            return;
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        mediaPlayer.setOnPreparedListener(onPreparedListener);
        mediaPlayer.setOnCompletionListener(mp -> stop());
        mediaPlayer.setOnErrorListener(onErrorListener);

        try {
            mediaPlayer.setDataSource(audioUrl);
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            releaseMediaPlayer();
            sendStatus(STATUS_STOPPED);
        }
    }

    private void resume() {
        if (!isMediaPlayerPrepared || mediaPlayer.isPlaying()) {
            return;
        }

        mediaPlayer.start();
        applyAudioSpeed();
        mediaSession.setActive(true);
        sendStatus(STATUS_RESUMED);
        startPositionUpdates();
        refreshNotification();
    }

    private void pause() {
        if (!isMediaPlayerPlaying()) {
            return;
        }

        mediaPlayer.pause();
        stopPositionUpdates();
        sendStatus(STATUS_PAUSED);
        refreshNotification();
    }

    /**
     * Ends the current audio (close button, notification close action, end of the stream or a
     * player error) and removes the notification.
     */
    private void stop() {
        releaseMediaPlayer();
        mediaSession.setActive(false);
        podcastNotificationManager.cancelNotification();
        sendStatus(STATUS_STOPPED);
    }

    private void seekTo(int positionMs) {
        mediaPlayer.seekTo(positionMs);
        sendPosition(positionMs);
    }

    private void applyAudioSpeed() {
        // Playback speed needs API 23; older systems play at normal speed. Only the speed is set
        // in the params, so the player keeps its other settings (pitch).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(audioSpeed));
        }
    }

    private void releaseMediaPlayer() {
        stopPositionUpdates();
        isMediaPlayerPrepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Loads the artwork into the session's metadata, then redraws the notification if it is
     * already shown. The previous artwork request is dropped first (so its late result never
     * lands on the new audio); its bitmap may then be reused by Glide, which is why the metadata
     * holding it must already have been replaced.
     */
    private void loadArtwork(String imageUrl) {
        clearArtwork();
        if (Utils.isEmptyString(imageUrl)) {
            return;
        }

        artworkTarget = new CustomTarget<Bitmap>(ARTWORK_SIZE_PX, ARTWORK_SIZE_PX) {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                mediaMetadata = new MediaMetadataCompat.Builder(mediaMetadata)
                        .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, resource)
                        .build();
                mediaSession.setMetadata(mediaMetadata);
                refreshNotification();
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        };
        Glide.with(getApplicationContext()).asBitmap().load(imageUrl).into(artworkTarget);
    }

    private void clearArtwork() {
        if (artworkTarget != null) {
            Glide.with(getApplicationContext()).clear(artworkTarget);
            artworkTarget = null;
        }
    }

    /**
     * Shows the notification matching the player state: with a pause action while playing, with a
     * play action while paused; nothing before the audio has started.
     * <p>
     * The notification reads the texts back from the session through its controller. Where the
     * controller hands no metadata back (the Robolectric host's MediaController), no notification
     * is shown, as PodcastNotificationManager would fail on it.
     */
    private void refreshNotification() {
        if (!isMediaPlayerPrepared || mediaSession.getController().getMetadata() == null) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            podcastNotificationManager.showPauseNotification();
        } else {
            podcastNotificationManager.showPlayNotification();
        }
    }

    private void startPositionUpdates() {
        handler.removeCallbacks(positionUpdateRunnable);
        handler.post(positionUpdateRunnable);
    }

    private void stopPositionUpdates() {
        handler.removeCallbacks(positionUpdateRunnable);
    }

    private void sendStatus(int status) {
        Intent intent = new Intent(PODCAST_SERVICE_EVENT);
        intent.putExtra(GenericConst.MEDIA_STATUS, status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendPosition(int positionMs) {
        Intent intent = new Intent(PODCAST_SERVICE_EVENT);
        intent.putExtra(GenericConst.MEDIA_STATUS, STATUS_POSITION);
        intent.putExtra(GenericConst.MEDIA_POSITION, positionMs);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // MARK: - Player callbacks

    private final Runnable positionUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (isMediaPlayerPlaying()) {
                sendPosition(mediaPlayer.getCurrentPosition());
                handler.postDelayed(this, POSITION_UPDATE_INTERVAL_MS);
            }
        }
    };

    private final MediaPlayer.OnPreparedListener onPreparedListener = mp -> {
        isMediaPlayerPrepared = true;
        mp.start();
        if (audioSpeed != 1.0f) {
            applyAudioSpeed();
        }
        mediaSession.setActive(true);

        Intent intent = new Intent(PODCAST_SERVICE_EVENT);
        intent.putExtra(GenericConst.MEDIA_STATUS, STATUS_STARTED);
        intent.putExtra(GenericConst.MEDIA_LENGTH, mp.getDuration());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        startPositionUpdates();
        refreshNotification();
    };

    /**
     * A stream that fails to load or play ends like a stop, so the player bar closes.
     */
    private final MediaPlayer.OnErrorListener onErrorListener = (mp, what, extra) -> {
        stop();
        return true;
    };
}
