package com.melvarex.events;

import com.melvarex.fcframework.model.FCAdType;

/**
 * Posted when an FC ad is ready to be shown, with its type and its campaign name.
 */
public class DisplayInterstitialEvent {
    private final FCAdType fcAdType;
    private final String adName;

    public DisplayInterstitialEvent(FCAdType fcAdType, String adName) {
        this.fcAdType = fcAdType;
        this.adName = adName;
    }

    public FCAdType getFcAdType() {
        return fcAdType;
    }

    public String getAdName() {
        return adName;
    }
}
