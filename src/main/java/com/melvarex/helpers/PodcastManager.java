/*
 * Fronts the bound PodcastPlayerService for the UI as a retained, view-less fragment. Each control
 * call becomes a Bundle whose "podcast_action" string the service runs through executeCommand. The
 * service reports back through local broadcasts on "podcast_service_event", which update position
 * and duration and are re-posted on EventBus as PodcastEvent. onCreate registers the receiver and
 * binds the service, and onDestroy undoes both. playerService stays null until onServiceConnected
 * fires, so calls that reach it directly need a connected service.
 */
package com.melvarex.helpers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melvarex.events.PodcastEvent;
import com.melvarex.model.PodcastParams;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.PodcastPlayerService;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;

import org.greenrobot.eventbus.EventBus;

public class PodcastManager extends Fragment
{
    /**
     * Created lazily by getPodcastManager and replaced in onCreate by whichever instance the
     * framework initializes.
     */
    private static PodcastManager podcastManager;
    private GenericMagDataHolder genericMagDataHolder;
    private PodcastParams podcastParams;
    private PodcastPlayerService playerService;
    private boolean serviceBound;
    /**
     * Set once bindService has been called: the binding stays registered, connected or not, until
     * onDestroy unbinds it.
     */
    private boolean bindingRegistered;
    /**
     * Last playback position from a STATUS_POSITION broadcast. It is reset to 0 by stopAudio and
     * by STATUS_STOPPED.
     */
    private int position;
    /**
     * Length taken from the STATUS_STARTED broadcast's "media_length" extra. It stays 0 until the
     * first start arrives.
     */
    private int audioDuration;
    /**
     * True only from playAudio(PodcastParams) until the next status notification. Every broadcast
     * status and playAudio() set it back to false.
     */
    private boolean isLoading;

    /**
     * An instance made here skips onCreate until it is added to a FragmentManager. Until then it
     * has no params, no receiver and no service binding.
     */
    public static PodcastManager getPodcastManager()
    {
        if (podcastManager == null)
        {
            podcastManager = new PodcastManager();
        }
        return podcastManager;
    }

    public PodcastManager()
    {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        // Points the static reference at the attached, initialized instance, so later
        // getPodcastManager calls return this one.
        podcastManager = this;

        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

        LocalBroadcastManager.getInstance(genericMagDataHolder).registerReceiver(mediaEventReceiver,
                new IntentFilter("podcast_service_event"));

        Intent playerIntent = new Intent(genericMagDataHolder, PodcastPlayerService.class);
        // genericMagDataHolder serves as the Context for both the receiver and the binding.
        // onDestroy must release them through the same object.
        genericMagDataHolder.bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        bindingRegistered = true;

        // Starts with default params, so getAudioId and getAudioSpeed have an object to read
        // before the first playAudio.
        podcastParams = PodcastParams.newBuilder().build();
    }

    /**
     * The intent's action string is used as the command. It matches the actions the notification
     * sets on its intents.
     */
    public void handlePodcastIntent(Intent podcastIntent)
    {
        executePlayerCommand(podcastIntent.getAction());
    }

    public void playAudio(PodcastParams podcastParams)
    {
        this.podcastParams = podcastParams;
        Bundle playerCommandBundle = new Bundle();
        playerCommandBundle.putString("podcast_action", "com.melvarex.myguitarmag.audioplayer.PLAY_NEW_AUDIO");
        // Falls back to the app name when the params carry an empty title.
        playerCommandBundle.putString("title",
                Utils.isEmptyString(podcastParams.getTitle()) ? getString(R.string.app_name) : podcastParams.getTitle());
        playerCommandBundle.putString("sub_title", podcastParams.getSubtitle());
        playerCommandBundle.putString("audio_url", podcastParams.getAudioURL());
        playerCommandBundle.putString("image_url", podcastParams.getImageUrl());
        // Calls the service directly rather than through executePlayerCommand, so it needs a
        // connected service.
        playerService.executeCommand(playerCommandBundle);
        // Marks the player as loading until the service broadcasts a status.
        sendPlayerStatusNotification(PodcastEvent.PodcastState.LOADING, true);
    }

    public void playAudio()
    {
        executePlayerCommand("com.melvarex.myguitarmag.audioplayer.ACTION_PLAY");
        // Resuming posts LOADING too, but leaves isLoading false.
        sendPlayerStatusNotification(PodcastEvent.PodcastState.LOADING, false);
    }

    public boolean isAudioLoading()
    {
        return isLoading;
    }

    public boolean isAudioPlaying()
    {
        // serviceBound guards the call because onServiceDisconnected clears only the flag.
        return serviceBound && playerService.isMediaPlayerPlaying();
    }

    public String getAudioId()
    {
        return podcastParams.getId();
    }

    public long getAudioDuration()
    {
        return audioDuration;
    }

    public PodcastParams.AudioSpeed getAudioSpeed()
    {
        return podcastParams.getAudioSpeed();
    }

    public void setAudioSpeed(PodcastParams.AudioSpeed audioSpeed)
    {
        podcastParams.setAudioSpeed(audioSpeed);

        Bundle playerCommandBundle = new Bundle();

        float audioSpeedNumber;

        // FAST maps to 1.5, MEDIUM to 1.25, and any other value, including null, to 1.0. The
        // choice is stored in podcastParams first, so getAudioSpeed reports it.
        if (audioSpeed == PodcastParams.AudioSpeed.FAST)
            audioSpeedNumber = 1.5F;
        else if (audioSpeed == PodcastParams.AudioSpeed.MEDIUM)
            audioSpeedNumber = 1.25F;
        else
            audioSpeedNumber = 1.0F;

        playerCommandBundle.putFloat("audio_speed", audioSpeedNumber);
        playerCommandBundle.putString("podcast_action", "com.melvarex.myguitarmag.audioplayer.ACTION_SET_SPEED");
        playerService.executeCommand(playerCommandBundle);
    }

    public void pauseAudio()
    {
        executePlayerCommand("com.melvarex.myguitarmag.audioplayer.ACTION_PAUSE");
    }

    public void rewind()
    {
        // Rewind and forward are ignored unless the service reports playback in progress.
        if (isAudioPlaying())
        {
            executePlayerCommand("com.melvarex.myguitarmag.audioplayer.ACTION_REWIND");
        }
    }

    public void forward()
    {
        if (isAudioPlaying())
        {
            executePlayerCommand("com.melvarex.myguitarmag.audioplayer.ACTION_FORWARD");
        }
    }

    public void stopAudio()
    {
        // Resets the position at once, so getAudioProgress reads 0 before the STOPPED broadcast
        // arrives.
        position = 0;
        executePlayerCommand("com.melvarex.myguitarmag.audioplayer.ACTION_STOP");
    }

    private void executePlayerCommand(String playerCommand)
    {
        Bundle playerCommandBundle = new Bundle();
        playerCommandBundle.putString("podcast_action", playerCommand);
        // Commands issued before the service connects are dropped.
        if (playerService != null)
        {
            playerService.executeCommand(playerCommandBundle);
        }
    }

    public void setFetchedProgress(int fetchedProgress)
    {
        Bundle playerServiceBundle = new Bundle();
        playerServiceBundle.putInt("media_progress", fetchedProgress);
        playerServiceBundle.putString("podcast_action", "com.melvarex.myguitarmag.audioplayer.ACTION_SET_PROGRESS");
        playerService.executeCommand(playerServiceBundle);
    }

    public int getPositionInAudio()
    {
        return position;
    }

    public int getAudioProgress()
    {
        // Derived from the last broadcast position and duration.
        return Utils.getProgressFromDuration(position, audioDuration);
    }

    private void sendPlayerStatusNotification(PodcastEvent.PodcastState state, boolean isLoading)
    {
        // Stored before the post, so a subscriber that checks isAudioLoading sees the new value.
        this.isLoading = isLoading;
        PodcastEvent podcastEvent = new PodcastEvent(state);
        EventBus.getDefault().post(podcastEvent);
    }

    private final BroadcastReceiver mediaEventReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A missing "status" extra reads as 0. Codes not listed below pass through the switch
            // without effect.
            int mediaBroadcastEvent = intent.getIntExtra("status", 0);
            switch (mediaBroadcastEvent)
            {
                case PodcastPlayerService.STATUS_STARTED:
                    audioDuration = intent.getExtras().getInt("media_length", 0);
                    sendPlayerStatusNotification(PodcastEvent.PodcastState.STARTED, false);
                    break;
                case PodcastPlayerService.STATUS_POSITION:
                    position = intent.getExtras().getInt("media_position", 0);
                    sendPlayerStatusNotification(PodcastEvent.PodcastState.RUNNING, false);
                    break;
                case PodcastPlayerService.STATUS_PAUSED:
                    sendPlayerStatusNotification(PodcastEvent.PodcastState.PAUSED, false);
                    break;
                case PodcastPlayerService.STATUS_RESUMED:
                    sendPlayerStatusNotification(PodcastEvent.PodcastState.RESUMED, false);
                    break;
                case PodcastPlayerService.STATUS_STOPPED:
                    position = 0;
                    sendPlayerStatusNotification(PodcastEvent.PodcastState.STOPPED, false);
                    break;
            }
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            PodcastPlayerService.LocalBinder playerBinder = (PodcastPlayerService.LocalBinder) binder;
            playerService = playerBinder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared, and isAudioPlaying reads it.
            serviceBound = false;
        }
    };

    @Override
    public void onDestroy()
    {
        LocalBroadcastManager.getInstance(genericMagDataHolder).unregisterReceiver(mediaEventReceiver);
        // The flag keeps a second onDestroy path from unbinding twice.
        if (bindingRegistered)
        {
            genericMagDataHolder.unbindService(serviceConnection);
            bindingRegistered = false;
            serviceBound = false;
        }
        super.onDestroy();
    }
}
