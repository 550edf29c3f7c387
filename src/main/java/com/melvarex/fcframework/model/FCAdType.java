package com.melvarex.fcframework.model;

/**
 * The kind of an FC ad, served in the ad's "ad.type" key: "INTERSTITIAL" (case ignored). Any other
 * value gives UNKNOWN, which is never displayed.
 */
public enum FCAdType {
    INTERSTITIAL,
    UNKNOWN;

    public static FCAdType fromString(String type) {
        for (FCAdType fcAdType : values()) {
            if (fcAdType.name().equalsIgnoreCase(type)) {
                return fcAdType;
            }
        }
        return UNKNOWN;
    }
}
