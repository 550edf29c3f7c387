/*
 * Feeds a RecyclerView from a list of per-page RailwayItemViewAdapter data. Each row is an
 * inflated RailwayItemView filled from the entry at its position. The list passed in is stored as
 * given, not copied.
 */
package com.melvarex.reader;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.myguitarmag.R;

import java.util.List;

public class RailwayAdapter extends RecyclerView.Adapter<RailwayItemView.RailwayItemViewHolder> {

    private final List<RailwayItemView.RailwayItemViewAdapter> railwayItemViewAdapterList;

    public RailwayAdapter(List<RailwayItemView.RailwayItemViewAdapter> railwayItemViewAdapterList) {
        this.railwayItemViewAdapterList = railwayItemViewAdapterList;
    }

    @NonNull
    @Override
    public RailwayItemView.RailwayItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                                    int viewType) {
        RailwayItemView railwayItemView = (RailwayItemView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.reader_railway_item_layout, parent, false);
        // RailwayItemView derives all of its sizes from its minimum height, so each row takes the
        // parent's current measured height.
        railwayItemView.setMinimumHeight(parent.getMeasuredHeight());

        return new RailwayItemView.RailwayItemViewHolder(railwayItemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RailwayItemView.RailwayItemViewHolder holder, int position) {
        // Binding only pushes data; thumbnail loading and alignment are handled inside
        // RailwayItemView.
        holder.getRailwayItemView()
                .fillViewWithData(railwayItemViewAdapterList.get(position));
    }

    @Override
    public int getItemCount() {
        return railwayItemViewAdapterList.size();
    }
}
