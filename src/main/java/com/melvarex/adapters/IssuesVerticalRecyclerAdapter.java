/*
 * Shows issue covers in a vertical grid, with an optional count header at the top and an optional
 * loading row at the bottom. Two flags set by the owner shape the list: getItemCount adds one for
 * each extra row shown, and getItemViewType maps each position to header, cover or loader.
 * onBindViewHolder shifts cover positions down by one when the header occupies index 0. The flags
 * and header text are read only while counting and binding, so the RecyclerView has to be notified
 * after they change.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.model.GenericConst;
import com.melvarex.myguitarmag.R;
import com.melvarex.views.cover.IssueCoverView;

import java.util.List;

/**
 * <h2>IssuesVerticalRecyclerAdapter class is used to display the set of issues in a {@linkplain androidx.recyclerview.widget.RecyclerView}.</h2>
 */
public class IssuesVerticalRecyclerAdapter extends RecyclerView.Adapter<IssueCoverView.IssueViewHolder> {

    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_COVER = 1;
    public static final int VIEW_TYPE_LOADER = 2;

    /**
     * Displayed in the header row's count text view at bind time.
     */
    private String headerText;
    private boolean isHeaderTextVisible;
    /**
     * When true, one loader row is counted after the last cover.
     */
    private boolean isProgressViewShown;

    private final List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList;

    public IssuesVerticalRecyclerAdapter(List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList) {
        this.issueCoverViewAdaptersList = issueCoverViewAdaptersList;
    }

    public void setHeaderTextVisible(boolean headerTextVisible) {
        isHeaderTextVisible = headerTextVisible;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public void setProgressViewShown(boolean progressViewShown) {
        isProgressViewShown = progressViewShown;
    }

    public boolean isProgressViewShown() {
        return isProgressViewShown;
    }

    @Override
    public int getItemViewType(int position){
        if(isHeaderTextVisible) {
            if (position == 0) {
                return VIEW_TYPE_HEADER;
            }
            // With the header on and 4 covers, 0 is the header, 1 to 4 are covers and 5 is the
            // loader.
            return position != issueCoverViewAdaptersList.size() + 1 ? VIEW_TYPE_COVER : VIEW_TYPE_LOADER;
        }else{
            // With the header off and 4 covers, 0 to 3 are covers and 4 is the loader; while the
            // progress flag is off, getItemCount stops before index 4.
            return position != issueCoverViewAdaptersList.size() ? VIEW_TYPE_COVER : VIEW_TYPE_LOADER;
        }
    }

    @Override
    public IssueCoverView.IssueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        if(viewType == VIEW_TYPE_HEADER) {
            View countView = layoutInflater.inflate(R.layout.search_count_layout, parent, false);
            // Header and loader rows wrap a plain inflated view in the same holder type; binding
            // only ever looks up the count text view in the header row.
            return new IssueCoverView.IssueViewHolder(countView);
        }else if(viewType == VIEW_TYPE_LOADER){
            View loaderView = layoutInflater.inflate(R.layout.item_loading, parent, false);
            return new IssueCoverView.IssueViewHolder(loaderView);
        }else{
            IssueCoverView issueCoverView = (IssueCoverView) LayoutInflater.from(parent.getContext()).inflate(R.layout.issue_cover_layout, parent, false);
            // With a parent width of 900 px and 3 columns: 900 / 3 = 300 by integer division, then
            // 300 × 76.4 / 100 = 229.2, truncated to 229; the height is 229 × GOLDEN_RATIO,
            // truncated.
            int width = (int)(((parent.getMeasuredWidth() / parent.getContext().getResources().getInteger(R.integer.number_of_columns_for_issues)) * 76.4 / 100));
            int height = (int)(width * GenericConst.GOLDEN_RATIO);
            issueCoverView.setMinimumWidth(width);
            issueCoverView.setMinimumHeight(height);
            issueCoverView.setContentCentered(true);

            return new IssueCoverView.IssueViewHolder(issueCoverView);
        }
    }

    @Override
    public void onBindViewHolder(IssueCoverView.IssueViewHolder issueViewHolder, int position) {
        if(issueViewHolder.getItemViewType() == VIEW_TYPE_HEADER) {
            TextView countTextView = issueViewHolder.getItemView().findViewById(R.id.count_text_view);
            countTextView.setText(headerText);
        }else if(issueViewHolder.getItemViewType() == VIEW_TYPE_COVER) {
            if(isHeaderTextVisible) {
                // Turns the adapter position into a list index, so position 1 maps to entry 0 when
                // the header is shown.
                position -= 1;
            }

            issueViewHolder.getIssueCoverView().fillViewWithData(issueCoverViewAdaptersList.get(position));
            // The tag holds the list index, not the adapter position.
            issueViewHolder.getIssueCoverView().setCoverLayerViewTag(String.valueOf(position));
        }
    }

    @Override
    public int getItemCount() {
        return issueCoverViewAdaptersList.size() + (isHeaderTextVisible ? 1 : 0) + (isProgressViewShown ? 1 : 0);
    }
}
