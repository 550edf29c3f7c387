package com.melvarex.model;

/**
 * What the podcast player plays: an audio stream with its id, titles and artwork, plus the chosen
 * playback speed. Built with {@link #newBuilder()}; every field may stay unset (null).
 */
public class PodcastParams {

    /**
     * Playback speeds, slowest first: NORMAL (1x), MEDIUM (1.25x), FAST (1.5x).
     */
    public enum AudioSpeed {
        NORMAL,
        MEDIUM,
        FAST;

        /**
         * @return the next faster speed, FAST wrapping around to NORMAL
         */
        public AudioSpeed next() {
            AudioSpeed[] speeds = values();
            return speeds[(ordinal() + 1) % speeds.length];
        }
    }

    private final String id;
    private final String title;
    private final String subtitle;
    private final String audioURL;
    private final String imageUrl;
    private AudioSpeed audioSpeed;

    private PodcastParams(Builder builder) {
        this.id = builder.id;
        this.title = builder.title;
        this.subtitle = builder.subtitle;
        this.audioURL = builder.audioURL;
        this.imageUrl = builder.imageUrl;
        this.audioSpeed = AudioSpeed.NORMAL;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * @return the id of what is played (for example the RSS item id), used to tell which item's
     * play button shows the player state
     */
    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getAudioURL() {
        return audioURL;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * @return the playback speed, NORMAL until changed
     */
    public AudioSpeed getAudioSpeed() {
        return audioSpeed;
    }

    public void setAudioSpeed(AudioSpeed audioSpeed) {
        this.audioSpeed = audioSpeed;
    }

    public static class Builder {
        private String id;
        private String title;
        private String subtitle;
        private String audioURL;
        private String imageUrl;

        private Builder() {
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public Builder setAudioURL(String audioURL) {
            this.audioURL = audioURL;
            return this;
        }

        public Builder setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public PodcastParams build() {
            return new PodcastParams(this);
        }
    }
}
