/*
 * Lists the articles of one RSS feed, chosen by the title given to newInstance, and opens or plays
 * them. onCreate looks up the feed and creates the article handler. onActivityCreated starts
 * loading the feed's URLs and shows the refresh indicator. Feed-loaded, unlock and podcast events
 * all end in refreshAdapters, which copies the helper's article list into rssFeedItemList and
 * rebuilds the view adapters from it. The click and play callbacks index that same list, so the
 * positions they receive match the rows last built.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.melvarex.events.PodcastEvent;
import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.PodcastManager;
import com.melvarex.helpers.RssCellStyleHelper;
import com.melvarex.helpers.RssFeedHelper;
import com.melvarex.helpers.RssFeedItemHelper;
import com.melvarex.model.PodcastParams;
import com.melvarex.model.RssFeed;
import com.melvarex.model.RssFeedItem;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.rss.RssAudioItemView;
import com.melvarex.views.rss.RssFeedItemViewAdapter;
import com.melvarex.views.rss.RssFeedView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Displays the articles of an RSS feed in a list
 */

public class RssFeedListFragment extends Fragment {

    private RssFeed rssFeed;
    /**
     * Mirrors the rows on screen; only refreshAdapters changes its contents, and the callbacks
     * read it by position.
     */
    private List<RssFeedItem> rssFeedItemList;

    private RssFeedView rssFeedView;

    /**
     * Created in onActivityCreated, unlike the members set in onCreate; the refresh and event
     * paths below use it.
     */
    private RssFeedHelper rssFeedHelper;
    private RssFeedItemHelper rssFeedItemHelper;
    private PodcastManager podcastManager;
    private RssArticleHandler rssArticleHandler;

    /**
     * Creates a new instance of the RSS feed fragment with supplied parameters
     * @param rssFeedTitle The title of the RSS feed displayed by the RSS feed list
     */
    public static RssFeedListFragment newInstance(String rssFeedTitle) {

        RssFeedListFragment fragment = new RssFeedListFragment();

        // Supply the feed title as an argument
        Bundle args = new Bundle();
        // The key must match the one read in onCreate.
        args.putString("title", rssFeedTitle);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and unregistered in onDestroy.
        EventBus.getDefault().register(this);

        rssFeedItemList = new ArrayList<>();

        final String title = getArguments().getString("title");

        rssFeed = GenericMagDataHolder.getSharedInstance().getRssFeedByTitle(title);

        // Built on the activity because the handler casts its base context to AppCompatActivity to
        // find and show the web fragment.
        rssArticleHandler = new RssArticleHandler(getActivity());
        rssArticleHandler.setProtectionAlgoType(rssFeed.getProtectionAlgoType());

        podcastManager = PodcastManager.getPodcastManager();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout containing the rss fragment
        View view = inflater.inflate(R.layout.rss_feed_list_layout, container, false);

        rssFeedView = view.findViewById(R.id.rss_feed_view);
        rssFeedView.setRssFeedViewCallback(rssFeedViewCallback);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Handles Rss feeds loading
        rssFeedHelper = new RssFeedHelper(getActivity());
        rssFeedHelper.setRssTagName(rssFeed.getTagName());
        rssFeedHelper.loadRssFeeds(rssFeed.getFeedUrls());
        // Cleared when a loaded event for one of this feed's URLs arrives.
        rssFeedView.setListRefreshing(true);

        //Handles rss items and podcasts retrieving
        rssFeedItemHelper = new RssFeedItemHelper(getActivity());

    }

    //----------------------------------------------------
    // Events callbacks
    //----------------------------------------------------

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRssFeedLoaded(RssFeedLoadedEvent e) {
        // The event tag is compared with this feed's URL list, so loads of other feeds are
        // ignored; a tag equal to any one of its URLs passes.
        if (!rssFeed.getFeedUrls().contains(e.getTag())) {
            return;
        }

        rssFeedView.setListRefreshing(false);

        // The indicator stops even when nothing changed, but the rows are rebuilt only when the
        // data did.
        if (!e.areDataUpdated()) {
            return;
        }

        refreshAdapters();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(UnlockContentEvent e) {
        // Rebuilding the rows updates their locked state. An article still displayed is reopened,
        // so the handler picks the paid link once the item is owned.
        refreshAdapters();

        if (rssArticleHandler.isArticleDisplayed()) {
            rssArticleHandler.processSelectedRssArticle(rssArticleHandler.getRssFeedItem());
        }
    }

    /**
     * Delivered on a background thread, so the rebuild is posted to the view's thread; RUNNING
     * states cause no rebuild.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onPodcastEvent(PodcastEvent e) {
        if (e.getPodcastState() == PodcastEvent.PodcastState.RUNNING) {
            return;
        }

        rssFeedView.post(this::refreshAdapters);
    }

    //------------------ Private Methods ------------------

    private void refreshAdapters() {

        // Filled in place rather than replaced, because the callbacks hold on to this same list
        // object.
        if (!rssFeedItemList.isEmpty()) {
            rssFeedItemList.clear();
        }

        rssFeedItemList.addAll(rssFeedHelper.getRssArticleList());
        List<RssFeedItemViewAdapter> dataList = new ArrayList<>();
        rssFeedItemHelper.setRssAudioItemViewCallback(rssAudioItemViewCallback);

        for (RssFeedItem rssFeedItem : rssFeedItemList) {
            dataList.add(rssFeedItemHelper.getRssFeedItemViewAdapter(rssFeedItem));
        }

        // The cell style follows the feed's aspect setting for phones.
        rssFeedView.updateAdaptersWithData(dataList, new RssCellStyleHelper(getContext(), rssFeed.getRssCellAspectForPhone()));

    }

    //------------------ View callbacks ------------------

    /**
     * Implementation of rss feed events callback
     */

    private final RssFeedView.RssFeedViewCallback rssFeedViewCallback = new RssFeedView.RssFeedViewCallback() {
        @Override
        public void onListRefreshed() {
            rssFeedHelper.refreshRssFeeds();
        }

        @Override
        public void onItemClickedAtIndex(int idx) {
            // Only WEB items react to a tap on the row; other item types do nothing here.
            if (rssFeedItemList.get(idx).rssFeedItemType == RssFeedItem.FeedItemType.WEB) {
                final RssFeedItem rssFeedItem = rssFeedItemList.get(idx);

                // Accessible items open through the article handler; locked ones show the
                // locked-content dialog instead.
                if (rssFeedItemHelper.isRssFeedItemAccessible(rssFeedItem)) {
                    rssArticleHandler.processSelectedRssArticle(rssFeedItem);
                } else {
                    rssFeedItemHelper.showContentLockedDialog(rssFeedItem);
                }

            }
        }

        @Override
        public void onCommentsClickedAtIndex(int idx) {
            Utils.openWebPageInBrowser(getContext(), rssFeedItemList.get(idx).commentsURL);
        }
    };

    /**
     * Implementation of audio item events callback
     */

    private final RssAudioItemView.RssAudioItemViewCallback rssAudioItemViewCallback = new RssAudioItemView.RssAudioItemViewCallback() {
        @Override
        public void onPlayButtonClicked(int position) {
            // Checked before access, so an offline tap shows a toast and neither plays nor shows
            // the lock dialog.
            if (!Utils.isNetworkReachable(getContext())) {
                Toast.makeText(getContext(), getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
                return;
            }

            final RssFeedItem rssFeedItem = rssFeedItemList.get(position);

            if (rssFeedItemHelper.isRssFeedItemAccessible(rssFeedItem)) {

                // The podcast is identified by the item's id and built from its title, subtitle,
                // media URL and image link.
                final PodcastParams params = PodcastParams.newBuilder().setId(rssFeedItem.getRssItemId())
                        .setTitle(rssFeedItem.title)
                        .setSubtitle(rssFeedItem.subtitle)
                        .setAudioURL(rssFeedItem.mediaUrl)
                        .setImageUrl(rssFeedItem.imageLink).build();
                podcastManager.playAudio(params);
            } else {
                rssFeedItemHelper.showContentLockedDialog(rssFeedItem);
            }

        }

        @Override
        public void onPauseButtonClicked(int position) {
            // Pause takes no position into account; it goes straight to the podcast manager.
            podcastManager.pauseAudio();
        }
    };

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

}
