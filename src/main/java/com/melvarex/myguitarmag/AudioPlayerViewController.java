/*
 * Keeps an audio player widget and a podcast manager in step in both directions. User actions on
 * the widget arrive through the callback registered in the constructor and become manager calls:
 * play, pause, seek, rewind, forward, stop and speed changes. Playback state flows back through
 * handlePodcastEvent, which the caller feeds each podcast event, and through setUpAudioPlayerView,
 * which rebuilds the widget from the manager's current state. The widget is shown when loading
 * starts and hidden when playback stops.
 */
package com.melvarex.myguitarmag;

import android.content.ContextWrapper;

import com.melvarex.events.PodcastEvent;
import com.melvarex.helpers.PodcastManager;
import com.melvarex.model.PodcastParams;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.AudioPlayerView;

public class AudioPlayerViewController extends ContextWrapper {

    private final AudioPlayerView audioPlayerView;
    private final PodcastManager podcastManager;

    /**
     * Handed to the widget in the constructor. Each method turns one user action into a call on
     * the shared manager.
     */
    private final AudioPlayerView.AudioPlayerViewCallback audioPlayerViewCallback = new AudioPlayerView.AudioPlayerViewCallback() {
        @Override
        public void onSeekBarTrackingChanged(int progress) {
            // While the thumb is dragged, only the displayed time changes. The progress is scaled
            // against the full duration to get milliseconds.
            int millis = Utils.progressToDuration(progress, podcastManager.getAudioDuration());
            audioPlayerView.setTime(Utils.milliSecondsToHourString(millis));
        }

        @Override
        public void onSeekBarStoppedTrackingAtProgress(int progress) {
            // The seek is sent to the manager only once, when dragging ends.
            podcastManager.setFetchedProgress(progress);
        }

        @Override
        public void onPaceButtonClicked() {
            // Advances to the next speed, then reads the speed back from the manager, so the
            // button shows whatever speed the manager actually holds.
            PodcastParams.AudioSpeed audioSpeed = podcastManager.getAudioSpeed();
            podcastManager.setAudioSpeed(audioSpeed.next());

            if (podcastManager.getAudioSpeed() == PodcastParams.AudioSpeed.FAST)
                audioPlayerView.setPaceFast();
            else if (podcastManager.getAudioSpeed() == PodcastParams.AudioSpeed.MEDIUM)
                audioPlayerView.setPaceMedium();
            else
                audioPlayerView.setPaceNormal();
        }

        @Override
        public void onRewindButtonClicked() {
            podcastManager.rewind();
        }

        @Override
        public void onPlayButtonClicked() {
            // Acts as a toggle, with the manager's playing flag deciding between pause and play.
            if (podcastManager.isAudioPlaying()) {
                podcastManager.pauseAudio();
            } else {
                podcastManager.playAudio();
            }
        }

        @Override
        public void onForwardButtonClicked() {
            podcastManager.forward();
        }

        @Override
        public void onCloseButtonClicked() {
            podcastManager.stopAudio();
        }
    };

    public AudioPlayerViewController(PodcastManager podcastManager, AudioPlayerView audioPlayerView) {
        // Uses the widget's context as the base, so getString below resolves against it.
        super(audioPlayerView.getContext());

        this.audioPlayerView = audioPlayerView;
        this.podcastManager = podcastManager;

        // From here on, widget actions reach the callback above.
        audioPlayerView.setAudioPlayerViewCallback(audioPlayerViewCallback);
    }

    public void setUpAudioPlayerView() {
        // When audio is neither loading nor playing, the widget is left untouched.
        if (podcastManager.isAudioLoading() || podcastManager.isAudioPlaying()) {
            setAudioPlayerViewVisible(true);

            // A duration of zero or less means it is not yet known, so a placeholder string is
            // shown instead.
            String durationString = podcastManager.getAudioDuration() > 0 ?
                    Utils.milliSecondsToHourString(podcastManager.getAudioDuration()) :
                    getString(R.string.empty_time);
            audioPlayerView.setDuration(durationString);
            audioPlayerView.setProgress(podcastManager.getAudioProgress());

            if (podcastManager.getAudioSpeed() == PodcastParams.AudioSpeed.NORMAL)
                audioPlayerView.setPaceNormal();
            else if (podcastManager.getAudioSpeed() == PodcastParams.AudioSpeed.MEDIUM)
                audioPlayerView.setPaceMedium();
            else
                audioPlayerView.setPaceFast();

            // Loading takes precedence. It shows only the busy indicator, and the current position
            // is shown only once audio is playing.
            if (podcastManager.isAudioLoading())
                audioPlayerView.setProgressVisible(true);
            else if (podcastManager.isAudioPlaying()) {
                audioPlayerView.setProgressVisible(false);
                audioPlayerView.setPlaying();
                audioPlayerView.setTime(Utils.milliSecondsToHourString(podcastManager.getPositionInAudio()));
            }
        }
    }

    private void setAudioPlayerViewVisible(boolean visible) {
        if (visible)
            audioPlayerView.showViewAnimated();
        else
            audioPlayerView.hideViewAnimated();
    }

    public void handlePodcastEvent(PodcastEvent event) {
        switch (event.getPodcastState()) {
            case LOADING:
                // The widget is reset only when the manager reports loading, but it is shown with
                // the indicator in either case.
                if (podcastManager.isAudioLoading()) {
                    audioPlayerView.resetPlayerView();
                }

                setAudioPlayerViewVisible(true);
                audioPlayerView.setProgressVisible(true);
                break;
            case STARTED:
                // On start, the time restarts at zero and the duration is read again from the
                // manager.
                audioPlayerView.setTime(Utils.milliSecondsToHourString(0));
                audioPlayerView.setDuration(Utils.milliSecondsToHourString(podcastManager.getAudioDuration()));
                audioPlayerView.setProgressVisible(false);
                audioPlayerView.setPlaying();
                break;
            case RUNNING:
                // Each running event refreshes both the time label and the progress bar.
                audioPlayerView.setTime(Utils.milliSecondsToHourString(podcastManager.getPositionInAudio()));
                audioPlayerView.setProgress(podcastManager.getAudioProgress());
                break;
            case PAUSED:
                audioPlayerView.setPaused();
                break;
            case RESUMED:
                audioPlayerView.setProgressVisible(false);
                audioPlayerView.setPlaying();
                break;
            case STOPPED:
                // The widget is reset before it is hidden, so the next show starts blank.
                audioPlayerView.resetPlayerView();
                setAudioPlayerViewVisible(false);
                break;
            default:
                break;
        }
    }

}
