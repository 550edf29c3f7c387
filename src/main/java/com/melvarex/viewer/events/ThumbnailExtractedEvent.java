package com.melvarex.viewer.events;

import android.graphics.Bitmap;

/**
 * Carries a page thumbnail just rendered from the document, with its 0-based page index, so it can
 * be cached.
 */
public class ThumbnailExtractedEvent {
    private final Bitmap bitmap;
    private final int pageIndex;

    public ThumbnailExtractedEvent(Bitmap bitmap, int pageIndex) {
        this.bitmap = bitmap;
        this.pageIndex = pageIndex;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getPageIndex() {
        return pageIndex;
    }
}
