/*
 * Shows RSS feed entries in a strip of identical cells whose minimum height follows the parent's
 * measured height. Every entry uses one view type, and binding picks the fillViewWithData overload
 * that matches the entry's kind.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.myguitarmag.R;
import com.melvarex.views.overview.RssFeedItemView;
import com.melvarex.views.rss.RssAudioItemView;
import com.melvarex.views.rss.RssFeedItemViewAdapter;
import com.melvarex.views.rss.RssWebItemViewAdapter;

import java.util.List;

public class RssFeedListHorizontalAdapter extends RecyclerView.Adapter<RssFeedItemView.RssFeedItemViewHolder> {

    private final List<RssFeedItemViewAdapter> rssFeedItemViewAdapters;

    public RssFeedListHorizontalAdapter(List<RssFeedItemViewAdapter> rssFeedItemViewAdapters) {
        this.rssFeedItemViewAdapters = rssFeedItemViewAdapters;
    }

    @Override
    public RssFeedItemView.RssFeedItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RssFeedItemView feedItemView = (RssFeedItemView) LayoutInflater.from(parent.getContext()).inflate(R.layout.overview_rss_feed_item_layout, parent, false);
        // Only the minimum height is forced; the width is left to the layout.
        feedItemView.setMinimumHeight(parent.getMeasuredHeight());

        return new RssFeedItemView.RssFeedItemViewHolder(feedItemView);
    }

    @Override
    public void onBindViewHolder(RssFeedItemView.RssFeedItemViewHolder holder, int position) {
        // Audio entries show the fields common to every kind, so a recycled cell never keeps an
        // earlier item's content. Every other entry is cast to RssWebItemViewAdapter, so the list
        // may only hold these two kinds.
        if(rssFeedItemViewAdapters.get(position) instanceof RssAudioItemView.RssAudioItemViewAdapter) {
            // Passing the element with its declared type makes Java select the overload that takes
            // the base RssFeedItemViewAdapter at compile time.
            holder.rssFeedItemView.fillViewWithData(rssFeedItemViewAdapters.get(position));
        }else{
            // The cast makes Java choose the RssWebItemViewAdapter overload.
            holder.rssFeedItemView.fillViewWithData((RssWebItemViewAdapter) rssFeedItemViewAdapters.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return rssFeedItemViewAdapters.size();
    }

}
