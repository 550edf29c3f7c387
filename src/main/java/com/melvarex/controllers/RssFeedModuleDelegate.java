/*
 * Drives one RSS card view: configureRSSFeedView binds the view, tags it with the feed URL and
 * starts loading that single feed. The owner forwards load and unlock events to the handle
 * methods, which rebuild the cards from the helper's current article list. The list the cards were
 * built from is kept apart, so a tap opens the item its card shows. The plus button opens the full
 * feed screen through MainActivity.
 */
package com.melvarex.controllers;

import android.content.ContextWrapper;
import android.text.TextUtils;

import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.helpers.RssFeedHelper;
import com.melvarex.helpers.RssFeedItemHelper;
import com.melvarex.model.RssFeed;
import com.melvarex.model.RssFeedEntry;
import com.melvarex.model.RssFeedItem;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.MainActivity;
import com.melvarex.views.overview.RssFeedView;
import com.melvarex.views.rss.RssFeedItemViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides the business logic which deals with responding to the RSS feed view callbacks
 */

public class RssFeedModuleDelegate extends ContextWrapper {

    private final RssFeedHelper rssFeedHelper;
    private final RssFeedItemHelper rssFeedItemHelper;
    private final RssArticleHandler rssArticleHandler;

    private RssFeedView rssFeedView;
    private RssFeedEntry rssFeedEntry;

    /**
     * The items the cards on screen were built from; a tap on a card indexes this list.
     */
    private List<RssFeedItem> displayedRssFeedItemList = new ArrayList<>();

    /**
     * The view passed here supplies the context. configureRSSFeedView must run before any event is
     * handled, since it sets the entry, the tag and the callback.
     */
    public RssFeedModuleDelegate(RssFeedView rssFeedView) {
        super(rssFeedView.getContext());

        this.rssFeedView = rssFeedView;

        rssFeedHelper = new RssFeedHelper(getBaseContext());
        rssFeedItemHelper = new RssFeedItemHelper(getBaseContext());
        rssArticleHandler = new RssArticleHandler(getBaseContext());
    }

    //------------------ Public methods ------------------

    public void configureRSSFeedView(RssFeedView rssFeedView, RssFeedEntry rssFeedEntry) {
        this.rssFeedView = rssFeedView;
        this.rssFeedView.setTitle(rssFeedEntry.title);
        // The feed URL set as tag is what handleRssFeedLoadedEvent matches events against.
        this.rssFeedView.setTag(rssFeedEntry.feedURL);
        this.rssFeedView.setRssFeedViewCallback(rssFeedViewCallback);

        this.rssFeedEntry = rssFeedEntry;
        RssFeed rssFeed = GenericMagDataHolder.getSharedInstance().getRssFeedByURL(rssFeedEntry.feedURL);
        rssArticleHandler.setProtectionAlgoType(rssFeed.getProtectionAlgoType());

        rssFeedHelper.setRssTagName(rssFeed.getTagName());
        rssFeedHelper.loadRssFeed(rssFeedEntry.feedURL);
    }

    public void handleRssFeedLoadedEvent(RssFeedLoadedEvent e) {
        // Compares the tag's string with the event tag, so events for another card's feed are
        // ignored.
        if (TextUtils.equals(rssFeedView.getTag().toString(), e.getTag())) {
            refreshRssArticlesAdapters();
        }
    }

    public void handleUnlockContentEvent() {
        refreshRssArticlesAdapters();

        // An article still open is reloaded, so the handler chooses the paid link once the item is
        // owned.
        if (rssArticleHandler.isArticleDisplayed()) {
            rssArticleHandler.processSelectedRssArticle(rssArticleHandler.getRssFeedItem());
        }
    }

    public void refreshRssArticlesAdapters() {
        // A copy, so later changes to the helper's list do not shift the indexes of cards already
        // shown.
        final List<RssFeedItem> rssFeedItemList = new ArrayList<>(rssFeedHelper.getRssArticleList());
        List<RssFeedItemViewAdapter> dataList = new ArrayList<>();

        for (RssFeedItem rssFeedItem : rssFeedItemList) {
            dataList.add(rssFeedItemHelper.getRssFeedItemViewAdapter(rssFeedItem));
        }

        // An empty result leaves the previous items on screen, and clickable.
        if (!dataList.isEmpty()) {
            // Swapped together with the adapters, so a card's index and its item stay aligned.
            displayedRssFeedItemList = rssFeedItemList;
            rssFeedView.setFeedItemViewAdapterList(dataList);
        }
    }

    //------------------ Events callbacks ------------------

    private final RssFeedView.RssFeedViewCallback rssFeedViewCallback = new RssFeedView.RssFeedViewCallback() {
        // Opens the full feed screen for this card's entry title.
        @Override
        public void onPlusButtonClicked(String rssName) {
            ((MainActivity) getBaseContext()).showRssFragmentForName(rssFeedEntry.title);
        }

        @Override
        public void onItemClickedAtIndex(int idx) {
            // Indexes the list the cards on screen were built from, which the helper's current
            // list may no longer match.
            final RssFeedItem rssFeedItem = displayedRssFeedItemList.get(idx);

            if (rssFeedItemHelper.isRssFeedItemAccessible(rssFeedItem)) {
                rssArticleHandler.processSelectedRssArticle(rssFeedItem);
            } else {
                rssFeedItemHelper.showContentLockedDialog(rssFeedItem);
            }

        }
    };
}
