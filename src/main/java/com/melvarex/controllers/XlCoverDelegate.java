/*
 * Binds one magazine issue to a cover image, a cover overlay and two buttons, and turns taps into
 * read, download, cancel or purchase actions. Button titles are worked out each time from
 * ownership, download-queue state and local storage, using the shared SecureDataHandler,
 * DownloadManager and LocalStorageManager. configureViewWithData must be called before any click
 * or event handling, because every path reads issue. Download events for this issue refresh the
 * buttons and overlay on the UI thread.
 */
package com.melvarex.controllers;

import android.content.ContextWrapper;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.actions.DownloadIssueAction;
import com.melvarex.actions.MonitoringManager;
import com.melvarex.actions.ReadIssueAction;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.Issue;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.CoverLayerView;

public class XlCoverDelegate extends ContextWrapper {

    private final TextView previewButton;
    private final TextView mainButton;
    private final ImageView coverImageView;

    private final CoverLayerView coverLayerView;

    private Issue issue;

    private final SecureDataHandler secureDataHandler;

    private final DownloadManager downloadManager;

    private Bundle readerParams;

    /**
     * Tapping the cover runs the main action with isOnButton false, so it never cancels a
     * download. Only the main button can cancel.
     */
    private final View.OnClickListener onClickListener = view -> {
        switch (view.getId()) {
            case R.id.cover_image_view:
                onMainActionPerformed(false);
                break;
            case R.id.main_action_button:
                onMainActionPerformed(true);
                break;
            case R.id.preview_button:
                onExtractButtonPressed();
                break;
            default:
                // nothing
        }
    };

    private final CoverLayerView.CoverLayerViewCallback coverLayerViewCallback = new CoverLayerView.CoverLayerViewCallback() {
        @Override
        public void onStopDownloadButtonClicked() {
            // Stop acts only while a download is running, and restart acts only while none is
            // running. Restart resumes the download manager's current issue, which may not be this
            // delegate's issue.
            if (downloadManager.isDownloadRunning()) {
                downloadManager.stopDownload();
            }
        }

        @Override
        public void onRestartDownloadButtonClicked() {
            if (!downloadManager.isDownloadRunning()) {
                downloadManager.continueDownloadForIssue(downloadManager.getCurrentlyDownloadingIssue());
            }
        }
    };

    public XlCoverDelegate(ImageView coverImageView, CoverLayerView coverLayerView,
                           TextView previewButton, TextView mainButton) {
        // The context is taken from the cover image view, and getBaseContext is used later for
        // actions and monitoring.
        super(coverImageView.getContext());

        this.coverLayerView = coverLayerView;

        this.coverImageView = coverImageView;
        this.coverImageView.setOnClickListener(onClickListener);

        this.previewButton = previewButton;
        this.previewButton.setOnClickListener(onClickListener);

        this.mainButton = mainButton;
        this.mainButton.setOnClickListener(onClickListener);

        this.secureDataHandler = SecureDataHandler.getSecureDataHandler();

        this.downloadManager = DownloadManager.getDownloadManager();

        // Defaults to an empty bundle, so reading an issue still gets parameters when
        // setReaderParams is never called.
        this.readerParams = new Bundle();
    }

    public void setReaderParams(Bundle readerParams) {
        this.readerParams = readerParams;
    }

    public void configureViewWithData(Issue issue) {
        this.issue = issue;
        configureButtons();
        configureCoverLayer();

        // The price query for the product id is started after the buttons are drawn.
        WorkerFragment.getWorkerFragment().queryPriceForIssues(issue.productId);
    }

    /**
     * If the issue is owned, the main button shows an owned-state title. Otherwise the empty title
     * falls back to the price. The preview button shows only for an issue that is not owned and
     * has a preview duration above zero.
     */
    public void configureButtons() {
        String mainButtonTitle = getMainButtonTitleIfIssueOwned();
        if (Utils.isEmptyString(mainButtonTitle)) {
            mainButtonTitle = getIssuePrice();
        }
        mainButton.setText(mainButtonTitle);

        // Extract button
        boolean displayPreviewButton = !secureDataHandler.isIssueOwned(issue) && issue.getPreviewDurationInSeconds() > 0;
        previewButton.setVisibility(displayPreviewButton ? View.VISIBLE : View.GONE);

        if (previewButton.getVisibility() == View.VISIBLE) {
            previewButton.setText(getPreviewButtonTitle());
        }
    }

    private String getIssuePrice() {
        String price = secureDataHandler.getPriceForProductId(issue.productId);
        if (Utils.isEmptyString(price)) {
            // The placeholder text is shown while no price is stored for the product.
            price = "...";
        }
        return price;
    }

    /**
     * Unlike configureButtons, a missing price here shows the "unavailable" text and sends a
     * billing-error monitoring message with the product id.
     */
    public void refreshMainButtonTitle() {
        String mainButtonTitle = getMainButtonTitleIfIssueOwned();
        if (Utils.isEmptyString(mainButtonTitle)) {
            mainButtonTitle = secureDataHandler.getPriceForProductId(issue.productId);
            if (Utils.isEmptyString(mainButtonTitle)) {
                mainButtonTitle = getString(R.string.unavailable);
                MonitoringManager.sendMonitoringMessage(getBaseContext(), MonitoringManager.MonitoringActionType.BILLING_ERROR, issue.productId);
            }
        }
        mainButton.setText(mainButtonTitle);
    }

    private void configureCoverLayer() {
        // A fresh adapter is built from the issue on every call, and the stop/restart callback is
        // attached to it before filling the overlay.
        IssueBinderVisitor issueBinderVisitor = new IssueBinderVisitor(issue);
        CoverLayerView.CoverLayerViewAdapter adapter = issueBinderVisitor.getAdapterForCoverLayerView();
        adapter.coverLayerViewCallback = coverLayerViewCallback;
        coverLayerView.fillViewWithData(adapter);
    }

    public Issue getXlCoverRelatedIssue() {
        return issue;
    }

    private String getPreviewButtonTitle() {
        String previewButtonTitle;
        // The current download is compared by reference, so only the same Issue instance counts as
        // currently downloading. Queue membership is checked as a second test.
        if (downloadManager.getCurrentlyDownloadingIssue() == issue || downloadManager.isIssueInDownloadQueue(issue)) {
            previewButtonTitle = getString(R.string.cancel);
        } else {
            if (LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(issue)) {
                previewButtonTitle = getString(R.string.read_preview);
            } else {
                previewButtonTitle = getString(R.string.preview);
            }
        }
        return previewButtonTitle;
    }

    private String getMainButtonTitleIfIssueOwned() {
        // An empty string means "not owned", which tells callers to show the price instead.
        String mainButtonTitle = "";

        if (secureDataHandler.isIssueOwned(issue)) {
            if (downloadManager.getCurrentlyDownloadingIssue() == issue || downloadManager.isIssueInDownloadQueue(issue)) {
                mainButtonTitle = getString(R.string.cancel);
            } else {
                if (LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(issue)) {
                    mainButtonTitle = getString(R.string.read);
                } else {
                    mainButtonTitle = getString(R.string.download);
                }
            }
        }
        return mainButtonTitle;
    }

    /**
     * Cancels the download if the issue is downloading or queued, opens the reader if the issue is
     * already stored, and otherwise downloads only the DOCUMENT part and refreshes the overlay.
     */
    private void onExtractButtonPressed() {
        if (downloadManager.getCurrentlyDownloadingIssue() == issue || downloadManager.isIssueInDownloadQueue(issue)) {
            downloadManager.cancelDownload(issue);
        } else {
            if (LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(issue)) {
                ReadIssueAction action = new ReadIssueAction(getBaseContext());
                action.execute(issue, readerParams);
            } else {
                issue.addPartToBeDownloaded(Issue.PartToDownload.DOCUMENT);
                DownloadIssueAction.execute(getBaseContext(), issue);
                configureCoverLayer();
            }
        }
    }

    /**
     * Owned issue: cancel if downloading (button only), read if stored, otherwise queue ALL parts.
     * Not owned: start a purchase. For example, tapping the cover of an owned issue that is
     * downloading but not yet stored skips the cancel and calls DownloadIssueAction again.
     */
    private void onMainActionPerformed(boolean isOnButton) {
        if (secureDataHandler.isIssueOwned(issue)) {
            if (isOnButton && (downloadManager.getCurrentlyDownloadingIssue() == issue || downloadManager.isIssueInDownloadQueue(issue))) {
                downloadManager.cancelDownload(issue);
                return;
            }

            if (LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(issue)) {
                ReadIssueAction action = new ReadIssueAction(getBaseContext());
                action.execute(issue, readerParams);
            } else {
                issue.addPartToBeDownloaded(Issue.PartToDownload.ALL);
                DownloadIssueAction.execute(getBaseContext(), issue);
                configureCoverLayer();
            }
        } else {
            WorkerFragment.getWorkerFragment().purchaseItem(issue.contentId, issue.productId, issue.purchaseItemType);
        }
    }

    public void handleDownloadEvent(IssueDownloadEvent event) {
        // Events for other issues are ignored by comparing content ids.
        if (!TextUtils.equals(event.getIssueContentId(), issue.contentId)) {
            return;
        }
        // Work is posted to the cover view's thread. RUNNING events update only the overlay, while
        // every other state also recomputes the button titles.
        coverImageView.post(() -> {
            if (event.getDownloadState() != IssueDownloadEvent.DownloadState.RUNNING) {
                configureButtons();
            }
            DownloadEventVisitor visitor = new DownloadEventVisitor(event);
            visitor.visit(coverLayerView);
        });
    }
}
