package com.melvarex.views.cover;

/**
 * Size class of a cover, read by {@link CoverLayerView} to scale its indicators to the cover.
 * NORMAL is a thumbnail in a list or grid (the default), LARGE a single big cover (à la une,
 * issue details and search details headers): its ring and icons are smaller relative to the
 * cover's width.
 */
public enum CoverSize {
    NORMAL,
    LARGE
}
