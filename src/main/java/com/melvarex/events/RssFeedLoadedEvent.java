/*
 * Value object carrying a string tag and a flag saying whether data were updated, both fixed when
 * it is constructed.
 */
package com.melvarex.events;

public class RssFeedLoadedEvent {
    private final String tag;
    private final boolean areDataUpdated;

    public RssFeedLoadedEvent(String tag, boolean areDataUpdated) {
        this.tag = tag;
        this.areDataUpdated = areDataUpdated;
    }

    public boolean areDataUpdated() {
        return areDataUpdated;
    }

    public String getTag() {
        return tag;
    }
}
