/*
 * Feeds a RecyclerView with search result rows: each row is a ReaderSearchListItemView inflated
 * from a layout and filled from the entry at its position.
 */
package com.melvarex.reader;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.myguitarmag.R;
import com.melvarex.reader.ReaderSearchListItemView.ReaderSearchListItemViewAdapter;

import java.util.List;

public class ReaderSearchListAdapter extends RecyclerView.Adapter<ReaderSearchListItemView.ReaderSearchListItemViewHolder> {
    private final List<ReaderSearchListItemViewAdapter> readerSearchListItemViewAdaptersList;

    public ReaderSearchListAdapter(List<ReaderSearchListItemViewAdapter> readerSearchListItemViewAdaptersList) {
        // Keeps the given list itself, not a copy, so entries the caller adds or removes are seen
        // on the next count and bind.
        this.readerSearchListItemViewAdaptersList = readerSearchListItemViewAdaptersList;
    }

    @Override
    public int getItemCount() {
        return readerSearchListItemViewAdaptersList.size();
    }

    @NonNull
    @Override
    public ReaderSearchListItemView.ReaderSearchListItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ReaderSearchListItemView view = (ReaderSearchListItemView) LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.reader_search_item_layout, parent, false);
        // Makes each row at least as wide as the list's width measured so far.
        view.setMinimumWidth(parent.getMeasuredWidth());
        return new ReaderSearchListItemView.ReaderSearchListItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ReaderSearchListItemView.ReaderSearchListItemViewHolder holder, int position) {
        holder.readerSearchListItemView.fillViewWithData(readerSearchListItemViewAdaptersList.get(position));
    }
}
