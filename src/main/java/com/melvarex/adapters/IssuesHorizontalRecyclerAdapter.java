/*
 * Lays out issue covers in a RecyclerView whose cells are sized from the parent's measured height,
 * optionally followed by one shortcut cell after the last cover. When the shortcut flag is set,
 * getItemCount adds one, and getItemViewType marks the index just past the list as the shortcut.
 * onCreateViewHolder and onBindViewHolder both branch on that type. Every cell takes the parent's
 * height as its minimum height and a width derived from it through GOLDEN_RATIO.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.model.GenericConst;
import com.melvarex.myguitarmag.R;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.cover.ShortcutCoverView;

import java.util.List;

/**
 * <h2>IssuesHorizontalRecyclerAdapter class is used to display the set of issues in a {@linkplain androidx.recyclerview.widget.RecyclerView}.</h2>
 */
public class IssuesHorizontalRecyclerAdapter extends RecyclerView.Adapter<IssueCoverView.IssueViewHolder> {

    private static final int TYPE_COVER = 1;
    private static final int TYPE_SHORTCUT = 2;

    /**
     * Read by getItemCount and onCreateViewHolder; the RecyclerView sees a change to it only after
     * it is notified of a data change.
     */
    private boolean isShortcutViewShown;

    private final List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList;

    public IssuesHorizontalRecyclerAdapter(List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList) {
        this.issueCoverViewAdaptersList = issueCoverViewAdaptersList;
    }

    public void setShortcutViewShown(boolean shortcutViewShown) {
        isShortcutViewShown = shortcutViewShown;
    }

    @Override
    public int getItemViewType(int position){
        // With 5 covers, positions 0 to 4 are covers and 5 is the shortcut; while the flag is off,
        // position 5 is simply not counted.
        return position == issueCoverViewAdaptersList.size() ? TYPE_SHORTCUT : TYPE_COVER;
    }

    @Override
    public IssueCoverView.IssueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // The flag is checked again here, so a shortcut-type request made while the flag is off
        // gets a cover view instead.
        if(isShortcutViewShown && viewType == TYPE_SHORTCUT){
            ShortcutCoverView shortcutCoverView = (ShortcutCoverView) layoutInflater.inflate(R.layout.shortcut_cover_layout, parent, false);
            // Width is height / GOLDEN_RATIO truncated to an int; if the parent has not been
            // measured yet, both minimums come out 0.
            shortcutCoverView.setMinimumWidth((int) (parent.getMeasuredHeight() / GenericConst.GOLDEN_RATIO));
            shortcutCoverView.setMinimumHeight(parent.getMeasuredHeight());

            return new ShortcutCoverView.ShortcutCoverViewHolder(shortcutCoverView);
        }else{
            IssueCoverView issueCoverView = (IssueCoverView) LayoutInflater.from(parent.getContext()).inflate(R.layout.issue_cover_layout, parent, false);
            issueCoverView.setMinimumWidth((int) (parent.getMeasuredHeight() / GenericConst.GOLDEN_RATIO));
            issueCoverView.setMinimumHeight(parent.getMeasuredHeight());

            return new IssueCoverView.IssueViewHolder(issueCoverView);
        }
    }

    @Override
    public void onBindViewHolder(IssueCoverView.IssueViewHolder issueViewHolder, int position) {
        // Shortcut cells carry no data; checking the holder's type also skips any cover view that
        // was created for the shortcut position.
        if(issueViewHolder.getItemViewType() == TYPE_COVER) {
            issueViewHolder.getIssueCoverView().fillViewWithData(issueCoverViewAdaptersList.get(position));
            // The cover layer is tagged with its list position as text.
            issueViewHolder.getIssueCoverView().setCoverLayerViewTag(String.valueOf(position));
        }
    }

    @Override
    public int getItemCount() {
        return issueCoverViewAdaptersList.size() + (isShortcutViewShown ? 1 : 0);
    }
}
