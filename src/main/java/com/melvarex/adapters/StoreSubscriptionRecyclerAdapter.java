/*
 * Feeds a RecyclerView from a list of subscription item adapters, in which a null entry marks a
 * section header. getItemViewType sorts each position into header, owned or not owned.
 * onCreateViewHolder inflates the layout that matches that type, and onBindViewHolder fills owned
 * and not-owned rows from the list entry at the same position. Header rows get no data. The list
 * is shared with the caller rather than copied, so the item count and binding read whatever the
 * list holds at that moment.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.myguitarmag.R;
import com.melvarex.views.subscription.StoreSubscriptionItemView;
import com.melvarex.views.subscription.StoreSubscriptionOwnedItemView;

import java.util.List;

public class StoreSubscriptionRecyclerAdapter extends RecyclerView.Adapter<StoreSubscriptionItemView.StoreSubscriptionItemViewHolder>  {

    /**
     * The three view-type codes are distinct so that creation and binding can route each position
     * to its own layout and holder.
     */
    private static final int TYPE_OWNED = 1;
    private static final int TYPE_SECTION_HEADER = 2;
    private static final int TYPE_NOT_OWNED = 3;


    private final List<StoreSubscriptionItemView.StoreSubscriptionItemViewAdapter> storeSubscriptionItemViewAdapterList;

    public StoreSubscriptionRecyclerAdapter(List<StoreSubscriptionItemView.StoreSubscriptionItemViewAdapter> dataSet) {
        this.storeSubscriptionItemViewAdapterList = dataSet;
    }

    @Override
    public int getItemViewType(int position) {
        // The null test runs first, so isOwned is never read on a header entry.
        if (storeSubscriptionItemViewAdapterList.get(position) == null)
            return TYPE_SECTION_HEADER;
        if (storeSubscriptionItemViewAdapterList.get(position).isOwned)
            return TYPE_OWNED;
        return TYPE_NOT_OWNED;
    }

    @Override
    public StoreSubscriptionItemView.StoreSubscriptionItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_OWNED) {
            // The cast requires the root of the owned layout to be a
            // StoreSubscriptionOwnedItemView, or it throws ClassCastException.
            StoreSubscriptionOwnedItemView storeSubscriptionOwnedItemView = (StoreSubscriptionOwnedItemView)  inflater.inflate(R.layout.store_subscription_owned_item_layout, parent, false);
            return new StoreSubscriptionOwnedItemView.StoreSubscriptionOwnedItemViewHolder(storeSubscriptionOwnedItemView);
        }
        if (viewType == TYPE_SECTION_HEADER) {
            View view = inflater.inflate(R.layout.store_section_title, parent, false);
            // SectionViewHolder extends the base holder type, so header rows still fit the
            // adapter's single generic holder type.
            return new SectionViewHolder(view);
        }
        StoreSubscriptionItemView storeSubscriptionItemView = (StoreSubscriptionItemView) inflater.inflate(R.layout.store_subscription_item_layout, parent, false);
        return new StoreSubscriptionItemView.StoreSubscriptionItemViewHolder(storeSubscriptionItemView);
    }

    @Override
    public void onBindViewHolder(final StoreSubscriptionItemView.StoreSubscriptionItemViewHolder holder, final int position) {

        // Header positions match neither branch, so they bind nothing and show only their inflated
        // title layout.
        if (getItemViewType(position) == TYPE_OWNED)
        {
            StoreSubscriptionOwnedItemView.StoreSubscriptionOwnedItemViewHolder storeSubscriptionOwnedItemViewHolder = (StoreSubscriptionOwnedItemView.StoreSubscriptionOwnedItemViewHolder)holder;
            // An entry whose isOwned is true must also be the owned adapter subclass, or this cast
            // throws ClassCastException.
            StoreSubscriptionOwnedItemView.StoreSubscriptionOwnedItemViewAdapter holderAdapter= (StoreSubscriptionOwnedItemView.StoreSubscriptionOwnedItemViewAdapter) this.storeSubscriptionItemViewAdapterList.get(position);
            storeSubscriptionOwnedItemViewHolder.getStoreSubscriptionOwnedItemView().fillViewWithData(holderAdapter);
        }

        else if (getItemViewType(position) == TYPE_NOT_OWNED)
        {
            StoreSubscriptionItemView.StoreSubscriptionItemViewAdapter holderAdapter = this.storeSubscriptionItemViewAdapterList.get(position);
            holder.getStoreSubscriptionItemView().fillViewWithData(holderAdapter);
        }


    }

    @Override
    public int getItemCount() {
        return storeSubscriptionItemViewAdapterList.size();
    }


    private static class SectionViewHolder extends StoreSubscriptionItemView.StoreSubscriptionItemViewHolder {

        SectionViewHolder(View view) {
            super(view);
        }
    }


}
