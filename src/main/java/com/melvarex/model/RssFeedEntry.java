package com.melvarex.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overview entry of type RSS_FEED: a title above a row of the items of one RSS feed, with a button
 * opening the full feed tab.
 * <p>
 * JSON keys besides "identifier" and "type": {@code "title"} (string, required, the title of an
 * {@link RssFeed} of the application data, used to open its tab) and {@code "feedUrl"} (string,
 * required, one of that feed's "feedUrls").
 */
public class RssFeedEntry extends OverviewEntry {

    public String title;
    public String feedURL;

    public RssFeedEntry() {
        super(EntryType.RSS_FEED);
    }

    @Override
    protected void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
        title = jsonObject.getString("title");
        feedURL = jsonObject.getString("feedUrl");
    }
}
