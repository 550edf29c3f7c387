/*
 * Shows one rubric's issues as a paged, lazily loaded grid of cover thumbnails. The rubric id
 * arrives as a fragment argument, and the shared data holder supplies both the rubric and its
 * issues. Only the unbroken run of already loaded issues is shown. When the grid is scrolled to
 * its end, or the first page doesn't fill the screen, the next page of content ids is requested
 * from the worker fragment, and the DataLoadedEvent that follows rebuilds the list and the
 * adapters. Download events refresh a single cover. The EventBus registration lasts from onCreate
 * to onDestroy.
 */
package com.melvarex.controllers;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melvarex.actions.OnIssueAction;
import com.melvarex.events.DataLoadedEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.R;
import com.melvarex.views.ContentsGridView;
import com.melvarex.views.cover.IssueCoverView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ContentsListFragment extends Fragment {

    /**
     * Key under which newInstance stores the rubric id and onCreate reads it back.
     */
    private static final String RUBRIC_ID_ARGUMENT = "rubricId";

    private GenericMagDataHolder genericMagDataHolder;
    private ContentsGridView contentsGridView;
    private IssueRubric issueRubric;
    /**
     * Kept parallel to issueList: entry i is the cover adapter built from issueList.get(i), and
     * the grid is always handed this whole list.
     */
    private List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList;
    /**
     * Holds only the unbroken prefix of the rubric's issues that are already loaded, so an index
     * here is also an index into the rubric's content-id list and into the grid.
     */
    private List<Issue> issueList;

    public static ContentsListFragment newInstance(String rubricId) {
        ContentsListFragment contentsListFragment = new ContentsListFragment();

        Bundle bundle = new Bundle();
        bundle.putString(RUBRIC_ID_ARGUMENT, rubricId);
        contentsListFragment.setArguments(bundle);

        return contentsListFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);

        // Relies on the arguments set by newInstance; a fragment created any other way has no
        // arguments to read here.
        String rubricId = getArguments().getString(RUBRIC_ID_ARGUMENT);
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        issueRubric = genericMagDataHolder.getRubricById(rubricId);
        issueCoverViewAdaptersList = new ArrayList<>();
        issueList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentsGridView = new ContentsGridView(getContext());
        contentsGridView.setContentsListViewCallback(contentsListViewCallback);
        return contentsGridView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list must be rebuilt before the size check below, which compares against it.
        updateIssueList();
        fillAdaptersWithData();

        if (issueList.size() < getIssueCountPerPage()) {
            // elements must fill the screen in order to be able to scroll
            // for autoscroll to work
            loadMoreContentIfAvailable();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // start of page hook
        AnalyticsManager.getAnalyticsManagerInstance().sendOneNextTag();
    }

    private void loadMoreContentIfAvailable() {
        List<String> contentIdsForRequest;

        // Compares the loaded prefix with the rubric's total; once everything is loaded, no
        // request is made and no progress indicator appears.
        if (issueList.size() < issueRubric.getIssueCount()) {
            // there is more content to load
            contentIdsForRequest = getContentIdsForFetchRequest();

            WorkerFragment.getWorkerFragment().fetchIssueJSONForContentIds(contentIdsForRequest);

            // The indicator is hidden again in onDataLoaded when the fetched data arrives.
            contentsGridView.setProgressShown(true);
        }
    }

    /**
     * Returns the next page of ids, starting at the first unloaded issue and ending on a page
     * boundary. With 3 columns in portrait a page is 18: a start of 20 gives rest 2 and an end of
     * 18 - 2 + 20 = 36, so ids 20 to 35 are fetched, and a start of 18 gives rest 0 and an end of
     * 36. If no related id maps to a nil issue, the start stays at 0.
     */
    private List<String> getContentIdsForFetchRequest() {
        int itemToStartIndex = 0;

        for (int index = 0; index < issueRubric.getRelatedContentIdsList().size(); index++) {
            Issue issue = genericMagDataHolder.getIssueByContentId(issueRubric.getRelatedContentIdsList().get(index));

            if (issue.isNil()) {
                itemToStartIndex = index;
                break;
            }
        }

        int issueCountPerPage = getIssueCountPerPage();
        int rest = itemToStartIndex % issueCountPerPage;
        int itemToEndIndex = (rest > 0) ?
                issueCountPerPage - rest + itemToStartIndex :
                issueCountPerPage + itemToStartIndex;

        // The end is clamped to the list size. subList returns a view backed by the rubric's list,
        // not a copy.
        return issueRubric.getRelatedContentIdsList().subList(itemToStartIndex, Math.min(itemToEndIndex, issueRubric.getRelatedContentIdsList().size()));
    }

    private int getIssueCountPerPage() {
        // Six rows of columns in portrait and four in landscape; the column count comes from a
        // resource, so it can differ between screen configurations.
        int issueCountPerPage = 6 * getResources().getInteger(R.integer.number_of_columns_for_issues);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            issueCountPerPage =  4 * getResources().getInteger(R.integer.number_of_columns_for_issues);
        }
        return issueCountPerPage;
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onDataLoaded(DataLoadedEvent event) {
        contentsGridView.setProgressShown(false);

        updateIssueList();
        fillAdaptersWithData();
    }

    /**
     * Rebuilds from the data holder every time instead of appending, so the list always matches
     * the holder's current loaded prefix.
     */
    private void updateIssueList() {
        // Get an updated list of issues
        if (!issueList.isEmpty()) {
            issueList.clear();
        }

        for (String contentId : issueRubric.getRelatedContentIdsList()) {
            Issue issue = genericMagDataHolder.getIssueByContentId(contentId);

            if (issue.isNil()) {
                // Stop at the first one that's not loaded yet
                break;
            }

            issueList.add(issue);
        }
    }

    /**
     * Rebuilds every adapter, not only the new ones, and hands the full list to the grid.
     */
    private void fillAdaptersWithData() {
        if (!issueCoverViewAdaptersList.isEmpty()) {
            issueCoverViewAdaptersList.clear();
        }

        for (Issue issue : issueList) {
            IssueBinderVisitor issueBinderVisitor = new IssueBinderVisitor(issue);
            IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter = issueBinderVisitor.getFullAdapterForCoverThumb();
            issueCoverViewAdaptersList.add(issueCoverViewAdapter);
        }

        contentsGridView.updateAdaptersWithData(issueCoverViewAdaptersList);
    }

    /**
     * Runs on the main thread, where onDataLoaded clears and refills issueList; only the index
     * lookup happens here and all view work is posted to the grid's thread.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIssueDownloadEventReceived(final IssueDownloadEvent event) {
        // The index is resolved against issueList at delivery time and captured for the posted
        // block below.
        final int issueIndexByContentId = issueRubric.getIssueIndexByContentId(issueList, event.getIssueContentId());

        if (issueIndexByContentId < 0) {
            // issue is not displayed on screen at the moment
            return;
        }

        contentsGridView.post(() -> {
            final IssueBinderVisitor binderVisitor = new IssueBinderVisitor(issueList.get(issueIndexByContentId));
            contentsGridView.updateViewAdapterAtIndex(binderVisitor.getFullAdapterForCoverThumb(), issueIndexByContentId);

            IssueCoverView coverViewAtIndex = contentsGridView.getCoverViewAtIndex(issueIndexByContentId);

            if (coverViewAtIndex == null) {
                // this cover is not visible
                contentsGridView.refreshCoverAtIndex(issueIndexByContentId);
                return;
            }

            DownloadEventVisitor downloadEventVisitor = new DownloadEventVisitor(event);
            downloadEventVisitor.visit(coverViewAtIndex);
        });
    }

    @Override
    public void onDestroy() {
        // Mirrors the register call in onCreate, so events no longer reach this fragment after it
        // is destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private final ContentsGridView.ContentsListViewCallback contentsListViewCallback = new ContentsGridView.ContentsListViewCallback() {
        @Override
        public void onScrollBottomReached() {
            // This is the same path onActivityCreated takes when the first page doesn't fill the
            // screen.
            loadMoreContentIfAvailable();
        }

        @Override
        public void onItemClickedAtIndex(int index) {
            // Clicks at or beyond the end of the loaded prefix are ignored.
            if (index >= issueList.size()) {
                return;
            }

            Issue issue = issueList.get(index);

            OnIssueAction onIssueAction = new OnIssueAction(getActivity());
            onIssueAction.actionPerformedOnCover(issue);
        }
    };

}
