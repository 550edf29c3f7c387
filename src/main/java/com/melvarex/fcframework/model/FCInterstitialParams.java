/*
 * Immutable holder whose values are gathered through the nested Builder: each with-method stores
 * one value and returns the same builder so calls can chain, and build() passes the builder to the
 * private constructor, which copies its current values into final fields. Only the getters read
 * them afterwards.
 */
package com.melvarex.fcframework.model;

/**
 * What FCInterstitialFragment needs to show one interstitial: the allowed orientation, the
 * auto-close delay (0 or less: none), the two stored image files, the page opened on a tap and the
 * listener told of that tap.
 */
public class FCInterstitialParams {
    private final AdOrientation adOrientation;
    private final int durationInSeconds;
    private final String portraitImagePath;
    private final String landscapeImagePath;
    private final String redirectionURL;
    private final FCInterstitialListener fcInterstitialListener;

    /**
     * The builder's fields are read here once, so later setter calls on that builder leave this
     * object unchanged; the listener is the same instance, not a copy.
     */
    private FCInterstitialParams(Builder builder) {
        adOrientation = builder.adOrientation;
        durationInSeconds = builder.durationInSeconds;
        portraitImagePath = builder.portraitImagePath;
        landscapeImagePath = builder.landscapeImagePath;
        redirectionURL = builder.redirectionURL;
        fcInterstitialListener = builder.fcInterstitialListener;
    }

    public AdOrientation getAdOrientation() {
        return adOrientation;
    }

    public int getDurationInSeconds() {
        return durationInSeconds;
    }

    public String getPortraitImagePath() {
        return portraitImagePath;
    }

    public String getLandscapeImagePath() {
        return landscapeImagePath;
    }

    public String getRedirectionURL() {
        return redirectionURL;
    }

    /**
     * Null when withListener was never called.
     */
    public FCInterstitialListener getFcInterstitialListener() {
        return fcInterstitialListener;
    }

    public static class Builder {
        /**
         * Only the orientation has a default: left unset it is ALL, while the duration stays 0 and
         * the paths, URL and listener stay null.
         */
        private AdOrientation adOrientation = AdOrientation.ALL;
        private int durationInSeconds;
        private String portraitImagePath;
        private String landscapeImagePath;
        private String redirectionURL;
        private FCInterstitialListener fcInterstitialListener;

        public Builder withAdOrientation(AdOrientation adOrientation) {
            this.adOrientation = adOrientation;
            return this;
        }

        public Builder withDurationInSeconds(int durationInSeconds) {
            this.durationInSeconds = durationInSeconds;
            return this;
        }

        public Builder withPortraitImagePath(String portraitImagePath) {
            this.portraitImagePath = portraitImagePath;
            return this;
        }

        public Builder withLandscapeImagePath(String landscapeImagePath) {
            this.landscapeImagePath = landscapeImagePath;
            return this;
        }

        public Builder withRedirectionURL(String redirectionURL) {
            this.redirectionURL = redirectionURL;
            return this;
        }

        public Builder withListener(FCInterstitialListener fcInterstitialListener) {
            this.fcInterstitialListener = fcInterstitialListener;
            return this;
        }

        /**
         * No value is checked, so an object with no image path can be built; one builder can build
         * several objects, each taking the values set so far.
         */
        public FCInterstitialParams build() {
            return new FCInterstitialParams(this);
        }
    }
}
