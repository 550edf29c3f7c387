/*
 * Shows search result details as RecyclerView cells, one per entry, each filled from the entry at
 * its position. Every cell is sized from the parent's measured height, with the width derived
 * through GOLDEN_RATIO.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.model.GenericConst;
import com.melvarex.myguitarmag.R;
import com.melvarex.views.search.SearchDetailsItemView;

import java.util.List;

public class SearchDetailsAdapter extends RecyclerView.Adapter<SearchDetailsItemView.SearchDetailItemViewHolder> {

    private final List<SearchDetailsItemView.SearchDetailsItemViewAdapter> searchDetailsItemViewAdapterList;

    public SearchDetailsAdapter(List<SearchDetailsItemView.SearchDetailsItemViewAdapter> searchDetailsItemViewAdapterList) {
        this.searchDetailsItemViewAdapterList = searchDetailsItemViewAdapterList;
    }

    @Override
    public SearchDetailsItemView.SearchDetailItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SearchDetailsItemView searchDetailsItemView = (SearchDetailsItemView) LayoutInflater.from(parent.getContext()).inflate(R.layout.search_details_item_layout, parent, false);
        // Width is height / GOLDEN_RATIO truncated to an int, the same proportion used for issue
        // covers; an unmeasured parent gives 0 for both.
        searchDetailsItemView.setMinimumWidth((int) (parent.getMeasuredHeight() / GenericConst.GOLDEN_RATIO));
        searchDetailsItemView.setMinimumHeight(parent.getMeasuredHeight());

        return new SearchDetailsItemView.SearchDetailItemViewHolder(searchDetailsItemView);
    }

    @Override
    public void onBindViewHolder(SearchDetailsItemView.SearchDetailItemViewHolder holder, int position) {
        ((SearchDetailsItemView) holder.itemView).fillViewWithData(searchDetailsItemViewAdapterList.get(position));
    }

    @Override
    public int getItemCount() {
        // The list is held by reference, so the count follows any changes to it once the
        // RecyclerView is notified.
        return searchDetailsItemViewAdapterList.size();
    }
}
