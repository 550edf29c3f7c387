package com.melvarex.helpers;

import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.IssueCoverView;

/**
 * Applies one download event of an issue to the cover showing that issue, the way DownloadManager
 * reports them: PENDING shows the waiting icon, STARTED and RUNNING the progress, PAUSED the
 * progress with the play button, and the end states (SUCCESSFUL, FAILED, DOWNLOAD_CANCELLED,
 * PENDING_CANCELLED) take the layer down.
 * <p>
 * It does not check the content id: the caller hands it the cover of the event's issue. It
 * touches views, so it must run on the UI thread, and the layer must have been filled
 * (CoverLayerView.fillViewWithData) before.
 */
public class DownloadEventVisitor {

    private final IssueDownloadEvent issueDownloadEvent;

    public DownloadEventVisitor(IssueDownloadEvent issueDownloadEvent) {
        this.issueDownloadEvent = issueDownloadEvent;
    }

    public void visit(IssueCoverView issueCoverView) {
        visit(issueCoverView.getCoverLayerView());
    }

    public void visit(CoverLayerView coverLayerView) {
        switch (issueDownloadEvent.getDownloadState()) {
            case PENDING:
                coverLayerView.showLayer();
                coverLayerView.setWaitingForDownload(true);
                break;
            case STARTED:
            case RUNNING:
                showProgress(coverLayerView, false);
                break;
            case PAUSED:
                showProgress(coverLayerView, true);
                break;
            case SUCCESSFUL:
            case FAILED:
            case DOWNLOAD_CANCELLED:
            case PENDING_CANCELLED:
            default:
                // Leaving the waiting state first, because hideLayer keeps that flag.
                coverLayerView.setWaitingForDownload(false);
                coverLayerView.hideLayer();
                break;
        }
    }

    /**
     * A waiting icon left from PENDING is cleared before the ring is shown.
     */
    private void showProgress(CoverLayerView coverLayerView, boolean isPaused) {
        coverLayerView.showLayer();
        coverLayerView.setWaitingForDownload(false);
        coverLayerView.setProgress(issueDownloadEvent.getProgress());
        coverLayerView.setPaused(isPaused);
    }
}
