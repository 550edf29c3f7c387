/*
 * Shows an RSS feed as a vertical list that mixes audio, small and large cells. Audio entries
 * always get the audio type; for all other entries the type comes from RssCellStyleHelper, which
 * has to be set through setRssCellStyleHelper before the list is laid out. That type picks the
 * layout in onCreateViewHolder and the cast and fill path in onBindViewHolder. Large cells also
 * receive the comments listener together with their position.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.helpers.RssCellStyleHelper;
import com.melvarex.model.RssFeedItem;
import com.melvarex.myguitarmag.R;
import com.melvarex.views.rss.RssAudioItemView;
import com.melvarex.views.rss.RssFeedItemViewAdapter;
import com.melvarex.views.rss.RssLargeItemView;
import com.melvarex.views.rss.RssSmallItemView;
import com.melvarex.views.rss.RssWebItemViewAdapter;

import java.util.List;

public class RssFeedListVerticalAdapter extends RecyclerView.Adapter<RssFeedListVerticalAdapter.RssItemViewHolder> {

    /**
     * Shares one view-type space with RssCellStyleHelper.TYPE_SMALL and TYPE_BIG, so the three
     * values must all differ.
     */
    private static final int TYPE_AUDIO = 3;

    private final List<RssFeedItemViewAdapter> rssFeedItemViewAdapters;
    private final View.OnClickListener commentsClickListener;

    /**
     * Null until it is set, and getItemViewType dereferences it for every non-audio entry.
     */
    private RssCellStyleHelper rssCellStyleHelper;

    public RssFeedListVerticalAdapter(List<RssFeedItemViewAdapter> rssFeedItemViewAdapters, View.OnClickListener clickListener) {
        this.rssFeedItemViewAdapters = rssFeedItemViewAdapters;
        this.commentsClickListener = clickListener;
    }

    public void setRssCellStyleHelper(RssCellStyleHelper rssCellStyleHelper) {
        this.rssCellStyleHelper = rssCellStyleHelper;
    }

    @Override
    public int getItemViewType(int position) {
        if(rssFeedItemViewAdapters.get(position).feedItemType == RssFeedItem.FeedItemType.AUDIO) {
            return TYPE_AUDIO;
        } else {
            // The helper decides from the position alone, not from the entry's content.
            return rssCellStyleHelper.resolveCellTypeForPosition(position);
        }
    }

    @Override
    public RssItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layout;

        if(viewType == TYPE_AUDIO) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.rss_feed_audio_layout, parent, false);
        } else if (viewType == RssCellStyleHelper.TYPE_SMALL) {
            // small cell
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.rss_feed_small_item_layout, parent, false);
        } else{
            // Any type other than audio or small gets the large layout.
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.rss_feed_large_item_layout, parent, false);
        }

        return new RssItemViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(RssItemViewHolder holder, int position) {
        // getItemViewType is called again for each branch, so non-audio entries consult the helper
        // more than once per bind.
        if(getItemViewType(position) == TYPE_AUDIO) {
            ((RssAudioItemView) holder.rssItemView).fillViewWithData((RssAudioItemView.RssAudioItemViewAdapter) rssFeedItemViewAdapters.get(position));
            // Stores the adapter position on the audio view under the view_tag_key tag.
            holder.rssItemView.setTag(R.string.view_tag_key, position);
        } else if (getItemViewType(position) == RssCellStyleHelper.TYPE_SMALL) {
            // small cell
            ((RssSmallItemView) holder.rssItemView).fillViewWithData((RssWebItemViewAdapter) rssFeedItemViewAdapters.get(position));
        } else if (getItemViewType(position) == RssCellStyleHelper.TYPE_BIG) {
            // large cell
            ((RssLargeItemView) holder.rssItemView).setUpCommentsButton(position, commentsClickListener);
            ((RssLargeItemView) holder.rssItemView).fillViewWithData((RssWebItemViewAdapter) rssFeedItemViewAdapters.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return rssFeedItemViewAdapters.size();
    }

    static class RssItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * Root of the inflated layout; binding casts it to the view class that matches its type.
         */
        View rssItemView;

        RssItemViewHolder(View rssItemView) {
            super(rssItemView);
            this.rssItemView = rssItemView;
        }
    }


}
