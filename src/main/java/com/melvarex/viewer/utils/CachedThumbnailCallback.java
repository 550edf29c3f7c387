package com.melvarex.viewer.utils;

import android.graphics.Bitmap;

/**
 * Receives, on the main thread, a thumbnail loaded by a {@link CachedThumbnailFetcher}.
 */
public interface CachedThumbnailCallback {

    /**
     * @param bitmap the thumbnail of the asked view (one page, or a spread merged side by side);
     *               never null
     */
    void onBitmapLoaded(Bitmap bitmap);
}
