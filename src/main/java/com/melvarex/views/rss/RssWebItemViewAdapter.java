package com.melvarex.views.rss;

/**
 * Display data of an article (WEB) cell: the shared cell data plus the article's description.
 */
public class RssWebItemViewAdapter extends RssFeedItemViewAdapter {
    /**
     * The RSS description, which may hold HTML markup.
     */
    public String description;
}
