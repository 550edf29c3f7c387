package com.melvarex.events;

/**
 * Reports a step of an issue download: its content id, its state and, for STARTED, RUNNING and
 * PAUSED, the progress in percent.
 */
public class IssueDownloadEvent {

    public enum DownloadState {
        PENDING,
        STARTED,
        RUNNING,
        SUCCESSFUL,
        PAUSED,
        FAILED,
        DOWNLOAD_CANCELLED,
        PENDING_CANCELLED
    }

    private final String issueContentId;
    private final DownloadState downloadState;
    private int progress;

    public IssueDownloadEvent(String issueContentId, DownloadState downloadState) {
        this.issueContentId = issueContentId;
        this.downloadState = downloadState;
    }

    public String getIssueContentId() {
        return issueContentId;
    }

    public DownloadState getDownloadState() {
        return downloadState;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
