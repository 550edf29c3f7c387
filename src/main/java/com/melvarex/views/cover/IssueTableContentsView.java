/*
 * Shows an issue's table of contents as a vertical RecyclerView list, with a progress bar and an
 * offline message that can take its place. The row list passed to IssueTableOfContentsAdapter is
 * created once on inflate and kept as a field. Each fill empties and refills that same instance,
 * so the adapter is never replaced. The visibility methods switch which of the three children is
 * shown.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.IssueTableOfContentsAdapter;
import com.melvarex.myguitarmag.R;
import com.melvarex.views.widget.OfflineView;

import java.util.ArrayList;
import java.util.List;

public class IssueTableContentsView extends FrameLayout {

    /**
     * The instance handed to the adapter in onFinishInflate. fillListViewWithAdapters only mutates
     * it and never reassigns it.
     */
    private List<IssueTableContentsItemView.IssueTableContentsItemViewAdapter> issueTableContentsItemViewAdapterList;
    private RecyclerView recyclerView;
    private OfflineView offlineView;
    private ProgressBar progressBar;

    public IssueTableContentsView(Context context) {
        super(context);
    }

    public IssueTableContentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IssueTableContentsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        recyclerView = findViewById(R.id.recycler_view);
        offlineView = findViewById(R.id.offline_view);
        progressBar = findViewById(R.id.progress_bar);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        ArrayList<IssueTableContentsItemView.IssueTableContentsItemViewAdapter> adapterArrayList = new ArrayList<>();
        issueTableContentsItemViewAdapterList = adapterArrayList;

        IssueTableOfContentsAdapter issueTableOfContentsAdapter = new IssueTableOfContentsAdapter(adapterArrayList);
        recyclerView.setAdapter(issueTableOfContentsAdapter);
    }

    /**
     * Replaces the rows wholesale: old entries are cleared, the new ones are added in order, and
     * notifyDataSetChanged rebinds every row. An empty argument leaves the list empty.
     */
    public void fillListViewWithAdapters(List<IssueTableContentsItemView.IssueTableContentsItemViewAdapter> issueTableContentsItemViewAdapterList) {
        if (!this.issueTableContentsItemViewAdapterList.isEmpty()) {
            this.issueTableContentsItemViewAdapterList.clear();
        }

        this.issueTableContentsItemViewAdapterList.addAll(issueTableContentsItemViewAdapterList);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * The offline view is not touched here, so after showOfflineMessage it stays visible alongside
     * whichever child this method shows.
     */
    public void setProgressVisible(boolean visible) {
        if (visible) {
            progressBar.setVisibility(VISIBLE);
            recyclerView.setVisibility(GONE);
        } else {
            progressBar.setVisibility(GONE);
            recyclerView.setVisibility(VISIBLE);
        }
    }

    public void showOfflineMessage() {
        recyclerView.setVisibility(GONE);
        progressBar.setVisibility(GONE);
        offlineView.setVisibility(VISIBLE);
    }
}
