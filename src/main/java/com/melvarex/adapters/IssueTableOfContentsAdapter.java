/*
 * Lists an issue's table-of-contents entries in a RecyclerView that uses a single row layout. Each
 * holder wraps one inflated row, and binding refills that row from the entry at the bound
 * position. The list is held by reference, so the count always reflects its current size.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.myguitarmag.R;
import com.melvarex.views.cover.IssueTableContentsItemView;

import java.util.List;

public class IssueTableOfContentsAdapter extends RecyclerView.Adapter<IssueTableContentsItemView.IssueTableContentsItemViewHolder> {

    private final List<IssueTableContentsItemView.IssueTableContentsItemViewAdapter> issueTableContentsItemViewAdapterList;

    public IssueTableOfContentsAdapter(List<IssueTableContentsItemView.IssueTableContentsItemViewAdapter> issueTableContentsItemViewAdapterList) {
        this.issueTableContentsItemViewAdapterList = issueTableContentsItemViewAdapterList;
    }

    @Override
    public IssueTableContentsItemView.IssueTableContentsItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The cast requires the layout's root to be an IssueTableContentsItemView; the parent only
        // supplies layout params, because RecyclerView attaches the row itself.
        IssueTableContentsItemView issueTableContentsItemView = (IssueTableContentsItemView) LayoutInflater.from(parent.getContext()).inflate(R.layout.issue_table_contents_item_layout, parent, false);

        return new IssueTableContentsItemView.IssueTableContentsItemViewHolder(issueTableContentsItemView);
    }

    @Override
    public void onBindViewHolder(IssueTableContentsItemView.IssueTableContentsItemViewHolder holder, int position) {
        // The holder exposes the typed row view, so no cast is needed when binding.
        holder.getIssueTableContentsItemView().fillViewWithData(issueTableContentsItemViewAdapterList.get(position));
    }

    @Override
    public int getItemCount() {
        return issueTableContentsItemViewAdapterList.size();
    }
}
