/*
 * Event holding one PodcastState, fixed when the event is built; a receiver reads the player's new
 * state through getPodcastState.
 */
package com.melvarex.events;

/**
 * Reports a change of the podcast player's state.
 */
public class PodcastEvent {

    public enum PodcastState {
        LOADING,
        STARTED,
        RUNNING,
        PAUSED,
        RESUMED,
        STOPPED
    }

    private final PodcastState podcastState;

    public PodcastEvent(PodcastState podcastState) {
        this.podcastState = podcastState;
    }

    public PodcastState getPodcastState() {
        return podcastState;
    }
}
