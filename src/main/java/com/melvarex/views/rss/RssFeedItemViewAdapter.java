package com.melvarex.views.rss;

import com.melvarex.model.RssFeedItem;

/**
 * Display data shared by every RSS list cell, filled by RssFeedItemHelper from an RssFeedItem.
 * The web cells read it as {@link RssWebItemViewAdapter}, the audio cell as
 * RssAudioItemView.RssAudioItemViewAdapter.
 */
public class RssFeedItemViewAdapter {
    /**
     * Picks the cell layout: AUDIO rows get the audio card, every other type a web card.
     */
    public RssFeedItem.FeedItemType feedItemType;
    public String imageUrl;
    /**
     * The item's first tag, "" when it has none.
     */
    public String tag;
    public String title;
    public String author;
    public String authorDescription;
    /**
     * The publication date, already formatted for display.
     */
    public String time;
    /**
     * True when the item has a comments page to open.
     */
    public boolean areCommentsClickable;
    /**
     * The comments label: a count, the generic "Comments" label, or "" (nothing to show) when the
     * item has neither a count nor a comments page.
     */
    public String comments = "";
    /**
     * True when the user may not open the item (or, for an article, not its paid version).
     */
    public boolean isLockVisible;
}
