/*
 * Manages a queue of magazine issues to download, fetched one at a time with the head of the queue
 * as the active issue, by sending command bundles to a bound DownloadService and reacting to its
 * local broadcasts. For each issue the selected parts are fetched in the order document, indexes,
 * enrichment, reflow, and each finished part is handed to IssueSetUpHandler for installation. The
 * handler's callback counts down a latch sized to the number of selected parts, and when it
 * reaches zero the issue is reported successful, dequeued and the next head is started. Progress
 * comes from per-part byte counters fed by broadcasts, with sizes of temporary files on disk as a
 * fallback. The queue is written encrypted after changes and reloaded asynchronously in onCreate,
 * and state changes go out as IssueDownloadEvent posts on EventBus plus notifications.
 */
package com.melvarex.helpers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.model.Issue;
import com.melvarex.model.Issue.PartToDownload;
import com.melvarex.myguitarmag.DownloadService;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.TaskDelegate;
import com.melvarex.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field set in onCreate (queue, handler, notification manager, service binding) is null
 * until the fragment has been created, so the public methods assume onCreate has already run.
 */
public class DownloadManager extends Fragment {
    /**
     * A part in progress lives in the issue folder under its file name plus this suffix, and its
     * length decides whether the part still needs fetching and feeds progress estimates.
     */
    public static final String TMP_FILE_FORMAT = "%s_tmp";
    private static final String DOWNLOADS_DUMP_FILE_NAME = "downloads_data_dump";
    /**
     * Request ids tag each start command and come back as "request_id" in the service broadcasts,
     * which tells the receiver which part a progress or finish report belongs to. They must stay
     * distinct from each other and from 0, which the receiver reads when the extra is missing.
     */
    private static final int PDF_REQUEST_ID = 268;
    private static final int ENRICHMENT_REQUEST_ID = 269;
    private static final int REFLOW_REQUEST_ID = 270;
    private static final int INDEXES_REQUEST_ID = 818;
    /**
     * Created lazily by getDownloadManager and overwritten with the attached instance in onCreate.
     */
    private static DownloadManager downloadManager;

    private GenericMagDataHolder genericMagDataHolder;
    /**
     * The head is the issue being downloaded, or paused; every later entry is pending.
     */
    private Queue<Issue> issuesToDownloadQueue;
    private boolean serviceBound;
    private DownloadService downloadService;
    /**
     * Set when a download starts or any progress broadcast arrives, and cleared on success, stop,
     * error and cancel. downloadIssue and cancelDownload use it to tell a paused head from an
     * active one.
     */
    private boolean isDownloadRunning;
    private IssueSetUpHandler issueSetUpHandler;
    private DownloadNotificationManager downloadNotificationManager;
    /**
     * Bytes received for each part of the current issue. They are reset when an issue starts, set
     * from progress broadcasts, or set to the temp file length when a part is skipped as already
     * complete.
     */
    private long downloadedDataOfPdf;
    private long downloadedDataOfIndexes;
    private long downloadedDataOfEnrichment;
    private long downloadedDataOfReflow;
    /**
     * previousProgress and startTime throttle progress events in reportIssueDownloadProgress.
     */
    private int previousProgress;
    private long startTime;
    /**
     * Counts the selected parts still waiting for installation. Only countDown and getCount are
     * used on it, and nothing waits on it.
     */
    private CountDownLatch countDownLatch;

    /**
     * downloadService stays null until onServiceConnected runs, so downloadIssueFile and
     * stopRunningDownloadWithAction need the asynchronous binding to have completed.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
            downloadService = binder.getService();
            serviceBound = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; onDestroy reads it to decide whether to unbind.
            serviceBound = false;
        }
    };

    public static DownloadManager getDownloadManager() {
        if (downloadManager == null) {
            downloadManager = new DownloadManager();
        }

        return downloadManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps the queue, counters, receiver and service binding alive
        // across activity recreation.
        setRetainInstance(true);
        downloadManager = this;

        // This shared instance serves as the Context for binding, broadcasts, storage and
        // notifications.
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        issuesToDownloadQueue = new ConcurrentLinkedQueue<>();
        issueSetUpHandler = new IssueSetUpHandler(genericMagDataHolder);
        // The callback is wired before any download can start, so every installation result
        // reaches the latch.
        issueSetUpHandler.setIssueSetUpHandlerCallback(issueSetUpHandlerCallback);

        Intent intent = new Intent(genericMagDataHolder, DownloadService.class);
        // BIND_AUTO_CREATE creates the service if needed; the connection arrives later through
        // serviceConnection.
        genericMagDataHolder.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        downloadNotificationManager = new DownloadNotificationManager(genericMagDataHolder);

        // Receives the service's progress, finish, stop, error and cancel reports; it is
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(genericMagDataHolder).registerReceiver(downloadEventReceiver,
                new IntentFilter("download_service_event"));
        // The load finishes asynchronously and only adds entries; no download is started for the
        // restored issues here.
        loadDumpedQueueFromLocalStorage();
    }

    public void downloadIssue(Issue issue) {
        // With an empty queue the head is a blank Issue, so this is true only when the requested
        // issue is the queued head and nothing is running, for example after a stop. It is
        // restarted, and the contains check below then returns.
        boolean downloadJustCancelledAndIssueInQueue =
                !isDownloadRunning && getIssueDownloadQueueHead().equals(issue);
        if (downloadJustCancelledAndIssueInQueue) {
            startDownloadForIssue(issue);
        }

        // Duplicates are ignored, so an issue is queued at most once.
        if (issuesToDownloadQueue.contains(issue)) {
            return;
        }

        // An empty queue means the issue becomes the head and starts at once, but only with a
        // reachable network; otherwise it is not queued at all.
        if (issuesToDownloadQueue.isEmpty()) {
            if (Utils.isNetworkReachable(genericMagDataHolder)) {
                issuesToDownloadQueue.add(issue);
                startDownloadForIssue(issue);
            } else {
                showNoInternetToast();
            }
        } else {
            // Queued behind the current head as pending; it starts when earlier issues leave the
            // queue and continueDownloadsIfAnyLeft reaches it.
            issuesToDownloadQueue.add(issue);
            IssueDownloadEvent event = new IssueDownloadEvent(issue.contentId,
                    IssueDownloadEvent.DownloadState.PENDING);
            EventBus.getDefault().post(event);
        }
        // Saved on every path that reaches here, even when the queue did not change.
        saveDownloadQueueToLocalStorage();
    }

    private void showNoInternetToast() {
        // getContext and getString need the fragment attached, and broadcasts can arrive while it
        // is detached.
        if (isAdded()) {
            Toast.makeText(getContext(),
                    getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unlike downloadIssue, this neither enqueues nor checks the network; it only restarts an
     * issue that is already queued.
     */
    public void continueDownloadForIssue(Issue issue) {
        if (!issuesToDownloadQueue.contains(issue)) {
            return;
        }

        startDownloadForIssue(issue);
    }

    public Issue getCurrentlyDownloadingIssue() {
        return getIssueDownloadQueueHead();
    }

    /**
     * Returns a blank Issue instead of null, so callers can use equals and isNil without null
     * checks.
     */
    private Issue getIssueDownloadQueueHead() {
        Issue currentIssue = issuesToDownloadQueue.peek();
        return currentIssue == null ? new Issue() : currentIssue;
    }

    /**
     * The percentage is bytes received over the summed sizes of the selected parts. For example,
     * document 800 and indexes 200 give a total of 1000, and 400 bytes of the document give 40.
     */
    public int getCurrentlyDownloadingIssueProgress() {
        Issue issue = getIssueDownloadQueueHead();
        int totalDownloadSize = 0;
        if (issue.isPartGoingToBeDownloaded(PartToDownload.DOCUMENT)) {
            totalDownloadSize += issue.pdfSize;
        }

        if (issue.isPartGoingToBeDownloaded(PartToDownload.INDEXES)) {
            totalDownloadSize += issue.indexesSize;
        }

        if (issue.isPartGoingToBeDownloaded(PartToDownload.ENRICHMENT)) {
            totalDownloadSize += issue.enrichmentSize;
        }

        if (issue.isPartGoingToBeDownloaded(PartToDownload.REFLOW)) {
            totalDownloadSize += issue.reflowSize;
        }

        // A zero total, as for the blank placeholder, returns 0 and avoids dividing by zero.
        if (totalDownloadSize == 0) {
            return 0;
        }

        long downloadedData = downloadedDataOfPdf + downloadedDataOfIndexes +
                downloadedDataOfEnrichment + downloadedDataOfReflow;
        // All counters are zero just after a start, before the first broadcast, so the value is
        // estimated from files on disk instead.
        if (downloadedData == 0) {
            downloadedData = getDownloadedTmpSizeForIssue(issue);
        }
        // Multiplying before dividing keeps the percentage exact in integer arithmetic, since 399
        // * 100 / 1000 gives 39 where 399 / 1000 * 100 would give 0.
        return (int) (downloadedData * 100 / totalDownloadSize);
    }

    /**
     * Walks the selected parts in download order, adding the full declared size of each part
     * already stored. For example, a stored document of 800 followed by an indexes temp file of 50
     * bytes gives 850.
     */
    private long getDownloadedTmpSizeForIssue(Issue issue) {
        LocalStorageManager storageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
        long downloadedData = 0;
        File file = new File(issue.getLocalStoragePath(),
                String.format(Locale.US, TMP_FILE_FORMAT, issue.pdfOriginalFileName));
        // A temporary file marks the part currently being downloaded, so later parts are not counted
        if (issue.isPartGoingToBeDownloaded(PartToDownload.DOCUMENT)) {
            if (file.exists()) {
                return downloadedData + file.length();
            } else if (storageManager.isDocumentDownloadedForIssue(issue)) {
                downloadedData += issue.pdfSize;
            }
        }

        if (issue.isPartGoingToBeDownloaded(PartToDownload.INDEXES)) {
            file = new File(issue.getLocalStoragePath(),
                    String.format(Locale.US, TMP_FILE_FORMAT, issue.indexesFileName));
            if (file.exists()) {
                return downloadedData + file.length();
            } else if (storageManager.areIndexesDownloadedForIssue(issue)) {
                downloadedData += issue.indexesSize;
            }
        }

        if (issue.isPartGoingToBeDownloaded(PartToDownload.ENRICHMENT)) {
            file = new File(issue.getLocalStoragePath(),
                    String.format(Locale.US, TMP_FILE_FORMAT, issue.enrichmentFileName));
            if (file.exists()) {
                return downloadedData + file.length();
            } else if (storageManager.areEnrichmentDownloadedForIssue(issue)) {
                downloadedData += issue.enrichmentSize;
            }
        }

        if (issue.isPartGoingToBeDownloaded(PartToDownload.REFLOW)) {
            file = new File(issue.getLocalStoragePath(),
                    String.format(Locale.US, TMP_FILE_FORMAT, issue.reflowFileName));
            if (file.exists()) {
                return downloadedData + file.length();
            } else if (storageManager.isReflowDownloadedForIssue(issue)) {
                downloadedData += issue.reflowSize;
            }
        }

        return downloadedData;
    }

    public boolean isIssueInDownloadQueue(Issue receivedIssue) {
        return issuesToDownloadQueue != null && issuesToDownloadQueue.contains(receivedIssue);
    }

    public List<Issue> getDownloadsList() {
        return new ArrayList<>(issuesToDownloadQueue);
    }

    public boolean isDownloadRunning() {
        return isDownloadRunning;
    }

    private void startDownloadForIssue(Issue issue) {
        // An issue without a document size is removed through cancelDownload instead of being
        // started; the call does nothing if the issue is not queued.
        if (issue.pdfSize == 0) {
            cancelDownload(issue);
            return;
        }
        // Resetting the counters keeps bytes from the previous issue out of this one's progress,
        // and a zero previousProgress lets the first report through.
        downloadedDataOfPdf = 0;
        downloadedDataOfIndexes = 0;
        downloadedDataOfEnrichment = 0;
        downloadedDataOfReflow = 0;
        previousProgress = 0;
        isDownloadRunning = true;
        // The counters are zero at this point, so the progress sent with STARTED comes from temp
        // files on disk.
        sendDownloadStartedEvent(issue);

        File file = new File(issue.getLocalStoragePath());
        if (!file.exists()) {
            file.mkdirs();
        }

        // The latch is sized before any part is launched, so installation callbacks count against
        // this issue.
        configureCountDownLatch(issue);

        if (issue.isPartGoingToBeDownloaded(PartToDownload.DOCUMENT)) {
            file = new File(issue.getLocalStoragePath(), String.format(Locale.US, TMP_FILE_FORMAT, issue.pdfOriginalFileName));
            // A part is fetched when its temp file is missing or shorter than the declared size.
            // After a request the method returns, and the finish broadcast continues the chain in
            // onPdfDownloadComplete.
            if (!file.exists() || (file.exists() && file.length() < issue.pdfSize)) {
                downloadIssueFile(PDF_REQUEST_ID, issue.pdfURL, issue.pdfSpareURL, issue.getLocalStoragePath());
                return;
            } else {
                downloadedDataOfPdf = file.length();
            }
        }

        if (issue.isPartGoingToBeDownloaded(PartToDownload.INDEXES)) {
            // A true result means a request was sent and the chain continues from its finish
            // broadcast. A false result means the part was already complete, so the method falls
            // through to the next part.
            if (launchIndexesDownload()) {
                return;
            }
        }

        if (issue.isPartGoingToBeDownloaded(PartToDownload.ENRICHMENT)) {
            if (launchEnrichmentDownload()) {
                return;
            }
        }

        if (issue.isPartGoingToBeDownloaded(PartToDownload.REFLOW)) {
            launchReflowDownload();
        }
    }

    private void sendDownloadStartedEvent(Issue issue) {
        IssueDownloadEvent event = new IssueDownloadEvent(issue.contentId,
                IssueDownloadEvent.DownloadState.STARTED);
        event.setProgress(getCurrentlyDownloadingIssueProgress());
        EventBus.getDefault().post(event);
    }

    /**
     * Builds the start command read by DownloadService, with both the primary and spare URL. The
     * request id comes back in that service's broadcasts.
     */
    private void downloadIssueFile(int requestId, String firstUri, String spareUri, String downloadPath) {
        Bundle downloadBundle = new Bundle();
        downloadBundle.putString("download_action", "com.melvarex.myguitarmag.action.START_DOWNLOAD");
        downloadBundle.putString("download_path", downloadPath);
        downloadBundle.putString("file_url", firstUri);
        downloadBundle.putString("spare_url", spareUri);
        downloadBundle.putInt("request_id", requestId);

        downloadService.executeCommand(downloadBundle);
    }

    /**
     * Counts the selected parts, from 0 to 4, and creates a fresh latch each time an issue starts.
     * With no parts selected the count is 0.
     */
    private void configureCountDownLatch(Issue issue) {
        int downloadPartsCount = 0;

        if (issue.isPartGoingToBeDownloaded(PartToDownload.DOCUMENT)) {
            ++downloadPartsCount;
        }

        if (issue.isPartGoingToBeDownloaded(PartToDownload.INDEXES)) {
            ++downloadPartsCount;
        }

        if (issue.isPartGoingToBeDownloaded(PartToDownload.ENRICHMENT)) {
            ++downloadPartsCount;
        }

        if (issue.isPartGoingToBeDownloaded(PartToDownload.REFLOW)) {
            ++downloadPartsCount;
        }

        countDownLatch = new CountDownLatch(downloadPartsCount);
    }

    /**
     * Installs the document, then launches the next part in order. Each next part must both exist
     * on the issue (has* flag) and be selected, whereas startDownloadForIssue checks only the
     * selection.
     */
    private void onPdfDownloadComplete() {
        Issue issue = getIssueDownloadQueueHead();
        if (issue.isNil()) {
            return;
        }

        // The installation result arrives later through issueSetUpHandlerCallback, which counts
        // down the latch.
        issueSetUpHandler.installPdfOnDevice(issue);

        if (issue.hasIndexes && issue.isPartGoingToBeDownloaded(PartToDownload.INDEXES)) {
            launchIndexesDownload();
        } else if (issue.hasEnrichment && issue.isPartGoingToBeDownloaded(PartToDownload.ENRICHMENT)) {
            launchEnrichmentDownload();
        } else if (issue.hasReflow && issue.isPartGoingToBeDownloaded(PartToDownload.REFLOW)) {
            launchReflowDownload();
        }
    }

    /**
     * Returns true when a request was sent. Returns false when the queue is empty or the temp file
     * is already complete, and in the second case the counter is set to the file length.
     */
    private boolean launchIndexesDownload() {
        Issue issue = getIssueDownloadQueueHead();
        if (issue.isNil()) {
            return false;
        }

        File file = new File(issue.getLocalStoragePath(), String.format(Locale.US, TMP_FILE_FORMAT, issue.indexesFileName));
        if (!file.exists() || (file.exists() && file.length() < issue.indexesSize)) {
            downloadIssueFile(INDEXES_REQUEST_ID, issue.indexesURL, issue.indexesSpareURL, issue.getLocalStoragePath());
        } else {
            downloadedDataOfIndexes = file.length();
            return false;
        }
        return true;
    }

    private void onIndexesDownloadComplete() {
        Issue issue = getIssueDownloadQueueHead();
        if (issue.isNil()) {
            return;
        }

        // The indexes are installed before the next part is launched; the install result counts
        // down the latch through the callback.
        issueSetUpHandler.installIndexesOnDevice(issue);

        if (issue.hasEnrichment && issue.isPartGoingToBeDownloaded(PartToDownload.ENRICHMENT)) {
            launchEnrichmentDownload();
        } else if (issue.hasReflow && issue.isPartGoingToBeDownloaded(PartToDownload.REFLOW)) {
            launchReflowDownload();
        }
    }

    private boolean launchEnrichmentDownload() {
        Issue issue = getIssueDownloadQueueHead();
        if (issue.isNil()) {
            return false;
        }

        File file = new File(issue.getLocalStoragePath(), String.format(Locale.US, TMP_FILE_FORMAT, issue.enrichmentFileName));
        if (!file.exists() || (file.exists() && file.length() < issue.enrichmentSize)) {
            downloadIssueFile(ENRICHMENT_REQUEST_ID, issue.enrichmentURL, issue.enrichmentSpareURL, issue.getLocalStoragePath());
        } else {
            downloadedDataOfEnrichment = file.length();
            return false;
        }
        return true;
    }

    /**
     * Installs the enrichment part, then starts reflow if the issue has it and it is selected.
     */
    private void onEnrichmentDownloadComplete() {
        Issue issue = getIssueDownloadQueueHead();
        if (issue.isNil()) {
            return;
        }

        issueSetUpHandler.installEnrichmentOnDevice(issue);
        if (issue.hasReflow && issue.isPartGoingToBeDownloaded(PartToDownload.REFLOW)) {
            launchReflowDownload();
        }
    }

    /**
     * Reflow is the last part, so nothing follows and no result is returned.
     */
    private void launchReflowDownload() {
        Issue issue = getIssueDownloadQueueHead();
        if (issue.isNil()) {
            return;
        }

        File file = new File(issue.getLocalStoragePath(), String.format(Locale.US, TMP_FILE_FORMAT, issue.reflowFileName));
        if (!file.exists() || (file.exists() && file.length() < issue.reflowSize)) {
            downloadIssueFile(REFLOW_REQUEST_ID, issue.reflowURL, issue.reflowSpareURL, issue.getLocalStoragePath());
        } else {
            downloadedDataOfReflow = file.length();
        }
    }

    private void reportIssueDownloadProgress() {
        Issue issueBeingDownloaded = getIssueDownloadQueueHead();
        if (issueBeingDownloaded.isNil()) {
            return;
        }

        int progress = getCurrentlyDownloadingIssueProgress();
        // A progress event goes out only when the percentage rises and either more than 400 ms
        // have passed since the last one or the value exceeds 95. For example, 40 posted at t=1000
        // and then 41 at t=1200 is skipped, while 41 at t=1450 is posted. startTime begins at 0,
        // so the first rise passes the time test.
        if (progress > previousProgress &&
                ((SystemClock.elapsedRealtime() - startTime) > 400 || progress > 95)) {
            IssueDownloadEvent event = new IssueDownloadEvent(issueBeingDownloaded.contentId,
                    IssueDownloadEvent.DownloadState.RUNNING);
            event.setProgress(progress);
            EventBus.getDefault().post(event);

            downloadNotificationManager.showDownloadProgressNotification(issueBeingDownloaded.contentId,
                    issueBeingDownloaded.issueName, progress, issuesToDownloadQueue.size());
            previousProgress = progress;
            startTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Starts the new head after the previous issue left the queue; nothing happens when the queue
     * is empty.
     */
    private void continueDownloadsIfAnyLeft() {
        Issue issueToDownload = getIssueDownloadQueueHead();
        if (issueToDownload.isNil()) {
            return;
        }

        startDownloadForIssue(issueToDownload);
    }

    private void reportIssueDownloadSuccess() {
        // The id and name are read before poll removes the head. The next issue is started before
        // the shortened queue is saved.
        isDownloadRunning = false;
        Issue downloadedIssue = getIssueDownloadQueueHead();
        if (downloadedIssue.isNil()) {
            return;
        }

        String contentId = downloadedIssue.contentId;
        String name = downloadedIssue.issueName;
        issuesToDownloadQueue.poll();
        EventBus.getDefault().post(new IssueDownloadEvent(contentId,
                IssueDownloadEvent.DownloadState.SUCCESSFUL));
        downloadNotificationManager.showDownloadCompleteNotification(contentId, name);
        continueDownloadsIfAnyLeft();
        saveDownloadQueueToLocalStorage();
    }

    /**
     * There are three paths, each matched by equals on a copy of the queue. A running head gets a
     * CANCEL command, and its removal waits for the STATUS_CANCELLED broadcast. A paused head is
     * cleaned on a background task and then removed. Any other entry is removed at once with
     * PENDING_CANCELLED.
     */
    public void cancelDownload(Issue issue) {
        List<Issue> issues = new ArrayList<>(issuesToDownloadQueue);
        int index = issues.indexOf(issue);
        if (index < 0) {
            return;
        }

        // The queued instance matched by equals is the one compared and removed, not the argument.
        Issue issueToCancel = issues.get(index);
        if (getIssueDownloadQueueHead().equals(issueToCancel)) {
            if (isDownloadRunning()) {
                stopRunningDownloadWithAction("com.melvarex.myguitarmag.action.CANCEL_DOWNLOAD");
            } else {
                Utils.executeTask(genericMagDataHolder, new TaskDelegate() {
                    @Override
                    public String executeAsynchronously() {
                        cleanIssueFilesAfterCancellation();
                        return null;
                    }

                    @Override
                    public void executeOnCompletion(String result) {
                        // The head is read again after the background task, because the queue may
                        // have changed meanwhile.
                        Issue currentIssue = getIssueDownloadQueueHead();
                        if (currentIssue.isNil()) {
                            return;
                        }

                        String contentId = currentIssue.contentId;
                        issuesToDownloadQueue.remove(currentIssue);
                        saveDownloadQueueToLocalStorage();
                        EventBus.getDefault().post(new IssueDownloadEvent(contentId,
                                IssueDownloadEvent.DownloadState.DOWNLOAD_CANCELLED));
                        downloadNotificationManager.cancelNotification();

                        if (!issuesToDownloadQueue.isEmpty()) {
                            // Announces the new head with its disk-based progress; no download is
                            // launched for it here.
                            sendDownloadStartedEvent(getIssueDownloadQueueHead());
                        }
                    }
                });
            }
        } else {
            String contentId = issueToCancel.contentId;
            issuesToDownloadQueue.remove(issueToCancel);
            saveDownloadQueueToLocalStorage();

            EventBus.getDefault().post(new IssueDownloadEvent(contentId,
                    IssueDownloadEvent.DownloadState.PENDING_CANCELLED));
        }
    }

    /**
     * The head goes through cancelDownload, which may finish asynchronously. The other entries are
     * removed directly, without per-issue events.
     */
    public void cancelAllDownloads() {
        Issue issueToCancel = getIssueDownloadQueueHead();
        if (issueToCancel.isNil()) {
            return;
        }

        cancelDownload(issueToCancel);

        for (Issue issue : issuesToDownloadQueue) {
            if (issue.equals(issueToCancel)) {
                // The head is skipped so that its own cancellation path removes it.
                continue;
            }
            // Removing while iterating is allowed because ConcurrentLinkedQueue iterators are
            // weakly consistent and never throw ConcurrentModificationException.
            issuesToDownloadQueue.remove(issue);
        }
        saveDownloadQueueToLocalStorage();
    }

    /**
     * Runs inside executeAsynchronously on the head issue. When the storage manager reports the
     * issue as on storage, only temp files are deleted and installed content is kept; otherwise
     * the whole issue is deleted.
     */
    private void cleanIssueFilesAfterCancellation() {
        LocalStorageManager storageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
        if (storageManager.isIssueOnStorage(getIssueDownloadQueueHead())) {
            storageManager.deleteTmpFilesFromFolder(new File(getIssueDownloadQueueHead().getLocalStoragePath()));
        } else {
            LocalStorageManager.getLocalStorageManagerSharedInstance().
                    deleteIssue(getIssueDownloadQueueHead());
        }
    }

    /**
     * Pauses the running download. The service answers with STATUS_STOPPED, and the head stays
     * queued.
     */
    public void stopDownload() {
        stopRunningDownloadWithAction("com.melvarex.myguitarmag.action.STOP_DOWNLOAD");
    }

    private void stopRunningDownloadWithAction(String action) {
        Bundle downloadBundle = new Bundle();
        downloadBundle.putString("download_action", action);
        downloadService.executeCommand(downloadBundle);
    }

    /**
     * Serializes the queue as it is now and writes it encrypted without a completion callback.
     */
    private void saveDownloadQueueToLocalStorage() {
        GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(genericMagDataHolder,
                DOWNLOADS_DUMP_FILE_NAME, convertDownloadQueueToJSON().toString(), null);
    }

    private JSONArray convertDownloadQueueToJSON() {
        JSONArray issuesJSONArray = new JSONArray();
        for (Issue issue : issuesToDownloadQueue) {
            issuesJSONArray.put(issue.parseToJSON());
        }
        return issuesJSONArray;
    }

    /**
     * Empty content leaves the queue untouched, and a parse error is reported to analytics with
     * the queue unchanged.
     */
    private void loadDumpedQueueFromLocalStorage() {
        GenericFileUtils.readEncryptedFileFromInternalStorageAsynchronously(genericMagDataHolder,
                DOWNLOADS_DUMP_FILE_NAME, content -> {
                    if (Utils.isEmptyString(content)) {
                        return;
                    }

                    try {
                        JSONArray jsonArray = new JSONArray(content);
                        Queue<Issue> queue = fillDownloadQueueFromJSON(jsonArray);
                        // Restored issues are appended behind anything queued since onCreate.
                        issuesToDownloadQueue.addAll(queue);
                        queue.clear();
                    } catch (JSONException exception) {
                        AnalyticsManager.getAnalyticsManagerInstance().reportException(exception);
                    }
                });
    }

    /**
     * Stops at the first element that fails to parse and keeps those before it. For example, a bad
     * third element yields a queue of two issues.
     */
    private Queue<Issue> fillDownloadQueueFromJSON(JSONArray jsonArray) {
        Queue<Issue> queue = new ConcurrentLinkedQueue<>();
        try {
            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Issue issue = new Issue();
                issue.fillObjectFromJSON(jsonObject);
                queue.add(issue);
            }
        } catch (JSONException exception) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(exception);
        }
        return queue;
    }

    private final BroadcastReceiver downloadEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "request_id" reads as 0, which matches none of the part ids.
            int result = intent.getIntExtra("result", 0);
            int requestId = intent.getIntExtra("request_id", 0);
            switch (result) {
                // download progress
                case DownloadService.STATUS_IN_PROGRESS:
                    // Any progress report marks the download as running, even if the flag was
                    // cleared.
                    isDownloadRunning = true;

                    long downloadedData = intent.getLongExtra("downloaded_size", 0);
                    switch (requestId) {
                        case PDF_REQUEST_ID:
                            // Each report replaces that part's byte count, and progress is
                            // recomputed from the sum of all parts.
                            downloadedDataOfPdf = downloadedData;
                            reportIssueDownloadProgress();
                            break;
                        case ENRICHMENT_REQUEST_ID:
                            downloadedDataOfEnrichment = downloadedData;
                            reportIssueDownloadProgress();
                            break;

                        case REFLOW_REQUEST_ID:
                            downloadedDataOfReflow = downloadedData;
                            reportIssueDownloadProgress();
                            break;

                        case INDEXES_REQUEST_ID:
                            downloadedDataOfIndexes = downloadedData;
                            reportIssueDownloadProgress();
                            break;
                    }
                    break;
                // download complete
                case DownloadService.STATUS_FINISHED:
                    // A finish report is ignored when the queue is already empty, for example
                    // after a cancellation.
                    if (getIssueDownloadQueueHead().isNil()) {
                        return;
                    }

                    switch (requestId) {
                        case PDF_REQUEST_ID:
                            onPdfDownloadComplete();
                            break;

                        case ENRICHMENT_REQUEST_ID:
                            onEnrichmentDownloadComplete();
                            break;

                        case REFLOW_REQUEST_ID:
                            // Reflow is the last part, so it is only installed and no further part
                            // is launched.
                            issueSetUpHandler.installReflowOnDevice(getIssueDownloadQueueHead());
                            break;
                        case INDEXES_REQUEST_ID:
                            onIndexesDownloadComplete();
                            break;
                    }
                    break;
                // download stopped
                case DownloadService.STATUS_STOPPED:
                    // The head stays queued, and the PAUSED event carries progress from the
                    // counters as they were left.
                    isDownloadRunning = false;
                    if (!getIssueDownloadQueueHead().isNil()) {
                        saveDownloadQueueToLocalStorage();
                        IssueDownloadEvent event = new IssueDownloadEvent(getIssueDownloadQueueHead().contentId,
                                IssueDownloadEvent.DownloadState.PAUSED);
                        event.setProgress(getCurrentlyDownloadingIssueProgress());
                        EventBus.getDefault().post(event);

                        downloadNotificationManager.showDownloadPendingNotification(issuesToDownloadQueue.size());
                    }
                    break;
                // download failed
                case DownloadService.STATUS_ERROR:
                    // The failed issue is dropped from the queue, and the next issue is not
                    // started here. The user sees the no-network message.
                    isDownloadRunning = false;
                    Issue failedDownloadIssue = getIssueDownloadQueueHead();
                    if (!failedDownloadIssue.isNil()) {
                        String contentId = failedDownloadIssue.contentId;
                        issuesToDownloadQueue.poll();
                        saveDownloadQueueToLocalStorage();

                        EventBus.getDefault().post(new IssueDownloadEvent(contentId,
                                IssueDownloadEvent.DownloadState.FAILED));
                        downloadNotificationManager.cancelNotification();
                        showNoInternetToast();
                    }
                    break;
                // download cancelled
                case DownloadService.STATUS_CANCELLED:
                    isDownloadRunning = false;

                    // File cleanup runs in the background, and the queue is updated only when it
                    // completes.
                    Utils.executeTask(genericMagDataHolder, new TaskDelegate() {
                        @Override
                        public String executeAsynchronously() {
                            cleanIssueFilesAfterCancellation();
                            return null;
                        }

                        @Override
                        public void executeOnCompletion(String result) {
                            if (getIssueDownloadQueueHead().isNil()) {
                                return;
                            }

                            // The head is read again after the background task, then dropped, and
                            // the next issue is started.
                            String id = getIssueDownloadQueueHead().contentId;
                            issuesToDownloadQueue.poll();
                            EventBus.getDefault().post(new IssueDownloadEvent(id,
                                    IssueDownloadEvent.DownloadState.DOWNLOAD_CANCELLED));
                            saveDownloadQueueToLocalStorage();
                            downloadNotificationManager.cancelNotification();
                            continueDownloadsIfAnyLeft();
                        }
                    });
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        // The stop command is sent while the service is still bound, before unbinding below.
        if (isDownloadRunning) {
            stopDownload();
        }

        LocalBroadcastManager.getInstance(genericMagDataHolder).unregisterReceiver(downloadEventReceiver);
        if (serviceBound) {
            genericMagDataHolder.unbindService(serviceConnection);
            serviceBound = false;
        }

        super.onDestroy();
    }

    /**
     * Every part installation reports through one counter. The issue counts as downloaded only
     * once each selected part has been installed.
     */
    private final IssueSetUpHandler.IssueSetUpHandlerCallback issueSetUpHandlerCallback =
            new IssueSetUpHandler.IssueSetUpHandlerCallback() {
                @Override
                public void reportPdfInstallationComplete() {
                    reportSuccessAfterAllPartsDownloaded();
                }

                @Override
                public void reportIndexesInstallationComplete() {
                    reportSuccessAfterAllPartsDownloaded();
                }

                @Override
                public void reportEnrichmentInstallationComplete() {
                    reportSuccessAfterAllPartsDownloaded();
                }

                @Override
                public void reportReflowInstallationComplete() {
                    reportSuccessAfterAllPartsDownloaded();
                }

                private void reportSuccessAfterAllPartsDownloaded() {
                    // The latch is null until the first issue starts.
                    if (countDownLatch == null) {
                        return;
                    }

                    countDownLatch.countDown();
                    // For example, with document and indexes selected the latch starts at 2, the
                    // document install brings it to 1, and the indexes install brings it to 0,
                    // which reports success, dequeues the issue and starts the next one.
                    if (countDownLatch.getCount() == 0) {
                        reportIssueDownloadSuccess();
                    }
                }
            };
}
