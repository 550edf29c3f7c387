package com.melvarex.fcframework.model;

/**
 * The screen orientations an FC ad may be shown in. Served in the ad's "media.orientation" key as
 * one of the names "PORTRAIT_ONLY", "LANDSCAPE_ONLY" or "ALL" (case ignored).
 */
public enum AdOrientation {
    PORTRAIT_ONLY,
    LANDSCAPE_ONLY,
    ALL;

    /**
     * @return the orientation with that name, case ignored; ALL for a missing or unknown name, so
     * the ad never locks the screen by mistake
     */
    public static AdOrientation fromString(String orientation) {
        for (AdOrientation adOrientation : values()) {
            if (adOrientation.name().equalsIgnoreCase(orientation)) {
                return adOrientation;
            }
        }
        return ALL;
    }
}
