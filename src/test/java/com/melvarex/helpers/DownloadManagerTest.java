package com.melvarex.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.widget.TextView;

import com.melvarex.IssueSteps;
import com.melvarex.TestSupport;
import com.melvarex.controllers.IssueDetailsActivity;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.IssueDownloadEvent.DownloadState;
import com.melvarex.kiosk.KioskServer;
import com.melvarex.model.Issue;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An owned issue downloaded from its details screen: DownloadManager fetches each part through
 * DownloadService from the kiosk, IssueSetUpHandler installs them, the download events run from
 * STARTED through rising RUNNING progress to SUCCESSFUL, and the progress notification gives way
 * to the "download complete" one, which opens the reader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DownloadManagerTest {

    public static class Events {
        public final List<IssueDownloadEvent> received = new ArrayList<>();

        @Subscribe
        public void onIssueDownloadEvent(IssueDownloadEvent event) {
            received.add(event);
        }
    }

    @Test
    public void ownedIssueIsDownloadedWithAllItsParts() throws Exception {
        IssueSteps.startApp();
        IssueDetailsActivity details = IssueSteps.openDetails("1003");
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId("1003");
        IssueSteps.buy(details, issue);
        TextView mainButton = details.findViewById(R.id.main_action_button);
        TestSupport.waitFor(() -> "Download".contentEquals(mainButton.getText()), 10000);

        Events events = new Events();
        EventBus.getDefault().register(events);
        IssueSteps.downloadWith(details, R.id.main_action_button, issue);
        EventBus.getDefault().unregister(events);

        File folder = new File(issue.getLocalStoragePath());
        assertEquals(issue.pdfSize, new File(folder, "mgm-1003.pdf").length());
        assertEquals(issue.indexesSize, new File(folder, "indexes.idx").length());
        assertTrue(new File(folder, "enrichment/published_v1.json").isFile());
        assertTrue(new File(folder, "reflow/reflow.json").isFile());
        assertTrue(new File(folder, "reflow/html/a4301_encrypt.html").isFile());
        for (String name : folder.list())
            assertTrue(name, !name.endsWith("_tmp") && !name.endsWith(".zip"));
        LocalStorageManager storage = LocalStorageManager.getLocalStorageManagerSharedInstance();
        Issue stored = storage.getStoredIssueByContentId("1003");
        assertEquals(issue.issueName, stored.issueName);
        assertTrue(storage.areIndexesDownloadedForIssue(stored) && storage.isReflowDownloadedForIssue(stored));

        List<DownloadState> states = new ArrayList<>();
        int progress = 0;
        for (IssueDownloadEvent event : events.received) {
            assertEquals("1003", event.getIssueContentId());
            states.add(event.getDownloadState());
            if (event.getDownloadState() == DownloadState.RUNNING) {
                assertTrue(event.getProgress() > progress && event.getProgress() <= 100);
                progress = event.getProgress();
            }
        }
        assertTrue(states.toString(), states.contains(DownloadState.RUNNING));
        states.removeIf(state -> state == DownloadState.RUNNING);
        assertEquals(Arrays.asList(DownloadState.STARTED, DownloadState.SUCCESSFUL), states);

        NotificationManager notificationManager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<Notification> notifications = shadowOf(notificationManager).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification complete = notifications.get(0);
        assertEquals(issue.issueName, complete.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Download complete. Tap to read.", complete.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("com.melvarex.myguitarmag.action.READ", shadowOf(complete.contentIntent).getSavedIntent().getAction());

        TestSupport.waitFor(() -> "Read".contentEquals(mainButton.getText()), 10000);
    }

    /**
     * A part whose host cannot be reached comes from its spare URL on another host, the "999"
     * spare code being on in the kiosk's application data. The special edition is offered, so it
     * is downloaded without buying.
     */
    @Test
    public void partOnAnUnreachableHostIsDownloadedFromItsSpareURL() throws Exception {
        IssueSteps.startApp();
        IssueDetailsActivity details = IssueSteps.openDetails("1004");
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId("1004");
        // No host of this name resolves; the spare URL stays on the kiosk.
        issue.pdfURL = issue.pdfURL.replace(KioskServer.HOST, "offline.example");

        IssueSteps.downloadWith(details, R.id.main_action_button, issue);

        assertEquals(issue.pdfSize, new File(issue.getLocalStoragePath(), "mgm-1004.pdf").length());
    }

    /**
     * Cancelling the stopped head of the queue shows the next queued issue as started, not the
     * cancelled one. Issues other than the ones the other cases download are used, as the
     * storage cache is kept across the cases of this class.
     */
    @Test
    public void cancellingTheStoppedHeadIssueShowsTheNextIssueStarted() throws Exception {
        IssueSteps.startApp();
        IssueDetailsActivity first = IssueSteps.openDetails("1002");
        Issue firstIssue = GenericMagDataHolder.getSharedInstance().getIssueByContentId("1002");
        IssueSteps.buy(first, firstIssue);
        IssueDetailsActivity second = IssueSteps.openDetails("1001");
        Issue secondIssue = GenericMagDataHolder.getSharedInstance().getIssueByContentId("1001");
        IssueSteps.buy(second, secondIssue);

        // The first issue starts and is stopped at once; the second then waits behind it. No
        // progress report of the stopped task marks the download running again.
        DownloadManager downloadManager = DownloadManager.getDownloadManager();
        first.findViewById(R.id.main_action_button).performClick();
        downloadManager.stopDownload();
        IssueSteps.tap(second, R.id.main_action_button);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(downloadManager.isDownloadRunning());

        Events events = new Events();
        EventBus.getDefault().register(events);
        IssueSteps.tap(first, R.id.main_action_button);
        TestSupport.waitFor(() -> !downloadManager.isIssueInDownloadQueue(firstIssue), 10000);
        EventBus.getDefault().unregister(events);

        List<String> received = new ArrayList<>();
        for (IssueDownloadEvent event : events.received)
            received.add(event.getDownloadState() + " " + event.getIssueContentId());
        assertEquals(Arrays.asList("DOWNLOAD_CANCELLED 1002", "STARTED 1001"), received);

        // The second issue is cancelled too, so no queued issue is left for the other cases.
        IssueSteps.tap(second, R.id.main_action_button);
        TestSupport.waitFor(() -> !downloadManager.isIssueInDownloadQueue(secondIssue), 10000);
    }
}
