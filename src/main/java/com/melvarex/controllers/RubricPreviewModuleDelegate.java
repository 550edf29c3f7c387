package com.melvarex.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.melvarex.actions.OnIssueAction;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.RubricPreviewEntry;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.R;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.widget.HorizontalCoverListWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Drives one rubric preview of the home tab: a HorizontalCoverListWidget titled with the rubric's
 * name, showing the rubric's first issues (at most its overview display range, only those already
 * loaded), followed by a "see more" cell when the rubric holds more issues than shown. A cover tap
 * runs {@link OnIssueAction} (read the issue if it is owned and on the device, otherwise open its
 * details); "see more" opens the rubric. Download events update the covers, and
 * {@link #refreshCovers()} rebuilds them after data or ownership changes.
 * <p>
 * The context given must be an Activity (the covers' actions are started from it).
 */
public class RubricPreviewModuleDelegate extends ContextWrapper {

    private final GenericMagDataHolder genericMagDataHolder;

    private HorizontalCoverListWidget horizontalCoverListWidget;
    private IssueRubric issueRubric;
    private boolean isFirstPreview;

    /**
     * The issues shown, in cover order: a cover index is an index in this list. Rebuilt by
     * refreshCovers on the UI thread, read by download events on a background thread.
     */
    private final List<Issue> previewIssueList;

    public RubricPreviewModuleDelegate(Context context) {
        super(context);

        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        previewIssueList = new ArrayList<>();
    }

    // MARK: - Public methods

    /**
     * Tags the widget with the entry id, wires its taps and shows the covers. The first preview of
     * the home tab also shows how many issues the rubric holds.
     */
    public void configureRubricPreviewView(RubricPreviewEntry rubricPreviewEntry, HorizontalCoverListWidget horizontalCoverListWidget, boolean isFirstPreview) {
        this.horizontalCoverListWidget = horizontalCoverListWidget;
        this.isFirstPreview = isFirstPreview;
        issueRubric = genericMagDataHolder.getRubricById(rubricPreviewEntry.rubricId);

        horizontalCoverListWidget.setTag(R.string.view_tag_key, rubricPreviewEntry.identifier);
        horizontalCoverListWidget.setHorizontalCoverListCallback(horizontalCoverListCallback);

        refreshCovers();
    }

    /**
     * Rebuilds the covers from the loaded issues and their current ownership and download state.
     * Must run on the UI thread, after configureRubricPreviewView.
     */
    public void refreshCovers() {
        updatePreviewIssueList();

        HorizontalCoverListWidget.HorizontalCoverListAdapter adapter = new HorizontalCoverListWidget.HorizontalCoverListAdapter();
        adapter.title = issueRubric.getRubricName();

        if (isFirstPreview) {
            int issueCount = issueRubric.getIssueCount();
            adapter.description = String.format(Locale.getDefault(), "%d %s %s", issueCount,
                    getResources().getQuantityString(R.plurals.issues, issueCount),
                    getResources().getQuantityString(R.plurals.available, issueCount));
        }

        adapter.isShortcutViewShown = issueRubric.getIssueCount() > previewIssueList.size();

        for (Issue issue : previewIssueList) {
            adapter.addCoverViewAdapter(new IssueBinderVisitor(issue).getFullAdapterForCoverThumb());
        }

        horizontalCoverListWidget.fillViewWithData(adapter);
    }

    /**
     * Called on a background thread. Events of issues that are not shown are ignored; the cover
     * update itself is posted to the UI thread.
     */
    public void handleDownloadEvent(final IssueDownloadEvent issueDownloadEvent) {
        final int index = issueRubric.getIssueIndexByContentId(previewIssueList, issueDownloadEvent.getIssueContentId());

        if (index < 0) {
            return;
        }

        horizontalCoverListWidget.post(() -> {
            // The list may have been rebuilt meanwhile.
            if (index >= previewIssueList.size()) {
                return;
            }

            IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter = new IssueBinderVisitor(previewIssueList.get(index)).getFullAdapterForCoverThumb();
            horizontalCoverListWidget.updateViewAdapterAtIndex(issueCoverViewAdapter, index);

            // A cover scrolled out of sight is rebound from its new adapter when it comes back;
            // a visible one gets the event's state.
            IssueCoverView issueCoverView = horizontalCoverListWidget.getCoverViewAtIndex(index);

            if (issueCoverView == null) {
                horizontalCoverListWidget.refreshCoverAtIndex(index);
            } else {
                new DownloadEventVisitor(issueDownloadEvent).visit(issueCoverView);
            }
        });
    }

    // MARK: - Private methods

    /**
     * As the issue details suggestions: the first min(issue count, display range) related ids,
     * skipping the issues not loaded yet.
     */
    private void updatePreviewIssueList() {
        previewIssueList.clear();

        List<String> relatedContentIdsList = issueRubric.getRelatedContentIdsList();

        for (int i = 0; i < relatedContentIdsList.size() && i < issueRubric.getIssueCount() && i < issueRubric.getOverviewIssueDisplayRange(); i++) {
            Issue issue = genericMagDataHolder.getIssueByContentId(relatedContentIdsList.get(i));

            if (!issue.isNil()) {
                previewIssueList.add(issue);
            }
        }
    }

    // MARK: - Callbacks

    private final HorizontalCoverListWidget.HorizontalCoverListCallback horizontalCoverListCallback = new HorizontalCoverListWidget.HorizontalCoverListCallback() {
        @Override
        public void onItemClickedAtIndex(String tag, int index) {
            if (index >= previewIssueList.size()) {
                return;
            }

            new OnIssueAction((Activity) getBaseContext()).actionPerformedOnCover(previewIssueList.get(index));
        }

        @Override
        public void onPlusButtonClicked(String tag) {
            UIAction openRubricAction = new UIAction(UIAction.UIActionType.OPEN_RUBRIC_VIEW);
            openRubricAction.addParameter("rubricId", issueRubric.getRubricId());

            UIActionManager.performUIAction(getBaseContext(), openRubricAction);
        }
    };
}
