package com.melvarex.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melvarex.actions.OnIssueAction;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.WorkerEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.model.Issue;
import com.melvarex.myguitarmag.R;
import com.melvarex.views.ContentsGridView;
import com.melvarex.views.cover.IssueCoverView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The "my issues" tab: the issues on the device's storage ({@link LocalStorageManager}), shown as
 * a grid of covers, the last downloaded first. A cover tap does what it does in every cover list
 * ({@link OnIssueAction}): an owned issue opens in the reader, any other issue (a preview) opens
 * its details screen.
 */
public class LibraryFragment extends Fragment {

    private static final String REFRESH_LIBRARY_TASK = "refresh_library_task";

    private LocalStorageManager localStorageManager;
    private ContentsGridView contentsGridView;
    private TextView emptyTextView;

    /**
     * The issues shown, in grid order: a list index is also the cover index.
     */
    private List<Issue> issueList;
    private List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList;

    // MARK: - Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);

        localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
        issueList = new ArrayList<>();
        issueCoverViewAdaptersList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.library_layout, container, false);

        contentsGridView = view.findViewById(R.id.contents_grid_view);
        contentsGridView.setContentsListViewCallback(contentsListViewCallback);
        emptyTextView = view.findViewById(R.id.empty_text_view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The storage may have changed while another screen was shown (download, transfer).
        refreshLibrary();

        // start of page hook
        AnalyticsManager.getAnalyticsManagerInstance().sendOneNextTag();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    // MARK: - Data

    /**
     * Rebuilds the grid from the issues on storage, the most recently downloaded first.
     */
    private void refreshLibrary() {
        List<Issue> onStorageIssuesList = localStorageManager.getOnStorageIssuesList();
        Collections.sort(onStorageIssuesList, (issue1, issue2) -> Long.compare(
                localStorageManager.getDownloadTimestampForIssue(issue2),
                localStorageManager.getDownloadTimestampForIssue(issue1)));

        issueList.clear();
        issueList.addAll(onStorageIssuesList);

        issueCoverViewAdaptersList.clear();
        for (Issue issue : issueList) {
            issueCoverViewAdaptersList.add(new IssueBinderVisitor(issue).getFullAdapterForCoverThumb());
        }

        contentsGridView.updateAdaptersWithData(issueCoverViewAdaptersList);
        emptyTextView.setVisibility(issueList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private int getIssueIndexByContentId(String contentId) {
        for (int index = 0; index < issueList.size(); index++) {
            if (TextUtils.equals(issueList.get(index).contentId, contentId)) {
                return index;
            }
        }
        return -1;
    }

    // MARK: - Events

    /**
     * The storage map was rebuilt in the background (account change, storage transfer).
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onWorkerEventReceived(WorkerEvent event) {
        if (contentsGridView != null && TextUtils.equals(event.getTaskId(), REFRESH_LIBRARY_TASK)) {
            refreshLibrary();
        }
    }

    /**
     * A finished download adds an issue to the library; any other step updates the cover of an
     * issue shown (an update being downloaded again).
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onIssueDownloadEventReceived(IssueDownloadEvent event) {
        if (contentsGridView == null) {
            // no view yet
            return;
        }

        if (event.getDownloadState() == IssueDownloadEvent.DownloadState.SUCCESSFUL) {
            refreshLibrary();
            return;
        }

        int issueIndex = getIssueIndexByContentId(event.getIssueContentId());
        if (issueIndex < 0) {
            // issue is not in the library
            return;
        }

        IssueBinderVisitor binderVisitor = new IssueBinderVisitor(issueList.get(issueIndex));
        contentsGridView.updateViewAdapterAtIndex(binderVisitor.getFullAdapterForCoverThumb(), issueIndex);

        IssueCoverView coverViewAtIndex = contentsGridView.getCoverViewAtIndex(issueIndex);
        if (coverViewAtIndex == null) {
            // this cover is not visible
            contentsGridView.refreshCoverAtIndex(issueIndex);
            return;
        }

        new DownloadEventVisitor(event).visit(coverViewAtIndex);
    }

    // MARK: - Callbacks

    private final ContentsGridView.ContentsListViewCallback contentsListViewCallback = new ContentsGridView.ContentsListViewCallback() {
        @Override
        public void onScrollBottomReached() {
            // the whole library is shown at once
        }

        @Override
        public void onItemClickedAtIndex(int index) {
            if (index >= issueList.size()) {
                return;
            }

            new OnIssueAction(getActivity()).actionPerformedOnCover(issueList.get(index));
        }
    };
}
