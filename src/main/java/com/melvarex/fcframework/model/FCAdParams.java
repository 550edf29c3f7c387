package com.melvarex.fcframework.model;

import com.melvarex.fcframework.helpers.FCAdManager;

import java.util.HashMap;
import java.util.Map;

/**
 * What FCAdManager needs to load one ad: the ad id (sent as "fcadId"), the ad server URL, the root
 * folder for the ad images, the extra form parameters of the request and the listener told when
 * the ad is ready. The listener is held strongly here, since FCAdManager itself only keeps a weak
 * reference to it.
 */
public class FCAdParams {
    private final String adId;
    private final String serverUrl;
    private final String filePath;
    private final Map<String, String> parameters;
    private final FCAdManager.FCAdListener listener;

    private FCAdParams(Builder builder) {
        adId = builder.adId;
        serverUrl = builder.serverUrl;
        filePath = builder.filePath;
        parameters = builder.parameters;
        listener = builder.listener;
    }

    public String getAdId() {
        return adId;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * @return the request parameters, a mutable map (FCAdManager adds the ad id to it)
     */
    public Map<String, String> getParameters() {
        return parameters;
    }

    public FCAdManager.FCAdListener getListener() {
        return listener;
    }

    public static class Builder {
        private final String adId;
        private final String serverUrl;
        private final String filePath;
        private Map<String, String> parameters = new HashMap<>();
        private FCAdManager.FCAdListener listener;

        /**
         * @param filePath the folder under which the ad images are stored (in "fcad/")
         */
        public Builder(String adId, String serverUrl, String filePath) {
            this.adId = adId;
            this.serverUrl = serverUrl;
            this.filePath = filePath;
        }

        public Builder withParameters(HashMap<String, String> parameters) {
            this.parameters = parameters;
            return this;
        }

        public Builder listener(FCAdManager.FCAdListener listener) {
            this.listener = listener;
            return this;
        }

        public FCAdParams build() {
            return new FCAdParams(this);
        }
    }
}
