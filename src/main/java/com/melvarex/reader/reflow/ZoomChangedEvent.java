package com.melvarex.reader.reflow;

/**
 * Carries the new text zoom factor of the reflow reader, for the article pages already shown.
 */
public class ZoomChangedEvent {
    private final float zoomFactor;

    public ZoomChangedEvent(float zoomFactor) {
        this.zoomFactor = zoomFactor;
    }

    public float getZoomFactor() {
        return zoomFactor;
    }
}
