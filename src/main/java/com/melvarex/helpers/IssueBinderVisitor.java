package com.melvarex.helpers;

import com.melvarex.model.Issue;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.IssueCoverView;

/**
 * Builds the view adapters of an issue's cover from the issue and the current app state: the
 * cover image, title and ownership badge, and the download state shown by the cover layer.
 * <p>
 * The download state is read from the DownloadManager queue: the head of the queue is the issue
 * being downloaded (its progress ring shows the bytes already fetched, paused when the download
 * is stopped), any other queued issue waits for its turn, and an issue out of the queue shows no
 * layer. Build a new visitor each time: the adapters are a snapshot of that moment, kept up to
 * date afterwards by {@link DownloadEventVisitor}.
 */
public class IssueBinderVisitor {

    private final Issue issue;

    public IssueBinderVisitor(Issue issue) {
        this.issue = issue;
    }

    /**
     * @return the adapter of a cover cell, with a non-null layer adapter (without a callback, so
     * the progress shows as a percentage unless the caller sets one)
     */
    public IssueCoverView.IssueCoverViewAdapter getFullAdapterForCoverThumb() {
        IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter = new IssueCoverView.IssueCoverViewAdapter();

        issueCoverViewAdapter.coverURL = issue.coverURL;
        issueCoverViewAdapter.coverSpareURL = issue.coverSpareURL;
        issueCoverViewAdapter.coverTimestamp = issue.coverTimestamp;
        issueCoverViewAdapter.title = issue.issueName;
        issueCoverViewAdapter.triangleViewAdapter = new TriangleViewBinder().getTriangleViewAdapterForIssue(issue);
        issueCoverViewAdapter.coverLayerViewAdapter = getAdapterForCoverLayerView();

        return issueCoverViewAdapter;
    }

    /**
     * @return the download state of the issue for a CoverLayerView, without a callback
     */
    public CoverLayerView.CoverLayerViewAdapter getAdapterForCoverLayerView() {
        CoverLayerView.CoverLayerViewAdapter coverLayerViewAdapter = new CoverLayerView.CoverLayerViewAdapter();

        DownloadManager downloadManager = DownloadManager.getDownloadManager();
        // The queue check comes first: it is the only one that is safe before the manager has
        // been created. The head is compared by content id, like the queue itself.
        if (issue.isNil() || !downloadManager.isIssueInDownloadQueue(issue)) {
            return coverLayerViewAdapter;
        }

        coverLayerViewAdapter.coverLayerVisible = true;
        if (downloadManager.getCurrentlyDownloadingIssue().equals(issue)) {
            coverLayerViewAdapter.isProgressVisible = true;
            coverLayerViewAdapter.progress = downloadManager.getCurrentlyDownloadingIssueProgress();
            coverLayerViewAdapter.isPaused = !downloadManager.isDownloadRunning();
        } else {
            coverLayerViewAdapter.isWaitingForDownload = true;
        }

        return coverLayerViewAdapter;
    }
}
