package com.melvarex.viewer.utils;

/**
 * Source of the cached page thumbnails ({@code thumbCache/<page>.bin} of the issue folder) that
 * the viewer shows while a page renders, and in the twin view.
 */
public interface CachedThumbnailFetcher {

    /**
     * Loads the thumbnail of a view in the background and hands it to the callback on the main
     * thread. Nothing is called back when no thumbnail can be had.
     *
     * @param viewIndex  the view index: one page, or a spread in double-page display
     * @param thumbWidth width of one page's thumbnail, in pixels
     */
    void loadBitmapForViewAtIndex(int viewIndex, int thumbWidth, CachedThumbnailCallback cachedThumbnailCallback);
}
