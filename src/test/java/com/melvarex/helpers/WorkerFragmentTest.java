package com.melvarex.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvarex.TestSupport;
import com.melvarex.events.DataLoadedEvent;
import com.melvarex.events.OverviewLoadedEvent;
import com.melvarex.kiosk.KioskServer;
import com.melvarex.model.AppParameters;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.MainActivity;
import com.melvarex.utils.GenericFileUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

/**
 * The start-up data sync: WorkerFragment, started by MainActivity, loads the kiosk's catalog into
 * GenericMagDataHolder, caches the issue list and posts OverviewLoadedEvent; a rubric's further
 * issues are then fetched by content ids.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkerFragmentTest {

    /**
     * Each counter is raised once per event posted on the default EventBus; the test waits on
     * these values rising.
     */
    public static class Events {
        public int overviewLoaded;
        public int dataLoaded;

        @Subscribe
        public void onOverviewLoaded(OverviewLoadedEvent event) {
            overviewLoaded++;
        }

        @Subscribe
        public void onDataLoaded(DataLoadedEvent event) {
            dataLoaded++;
        }
    }

    @Test
    public void startUpLoadsTheCatalogThenFurtherIssuesByContentIds() throws Exception {
        KioskServer.start();
        TestSupport.bindAppServices();
        Events events = new Events();
        EventBus.getDefault().register(events);
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitFor(() -> events.overviewLoaded > 0, 30000);

        JSONObject served = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/kiosk/data/application.json")), StandardCharsets.UTF_8));
        GenericMagDataHolder holder = GenericMagDataHolder.getSharedInstance();
        assertEquals(served.getJSONArray("overview").length(), holder.getOverviewEntries().size());
        assertEquals(served.getJSONArray("rubrics").length(), holder.getIssueRubrics().size());
        assertEquals(served.getJSONArray("plusLinks").length(), holder.getPlusSectionLinkList().size());
        assertEquals(served.getJSONArray("storeSubscriptions").length(), holder.getStoreSubscriptionsList().size());
        assertEquals(served.getJSONArray("protectedUrls").length(), holder.getProtectedUrlList().size());
        // The feed count is fixed at 2 here rather than read from the served file.
        assertEquals(2, holder.getRssFeedList().size());
        assertEquals(served.getJSONObject("parameters").getString("fcadServerUrl"), AppParameters.FCAD_SERVER_URL);
        assertFalse(holder.getIssueByContentId("1003").isNil());
        // The cached content list is read back decrypted and must hold the id in quotes, as a JSON
        // string.
        assertTrue(GenericFileUtils.readEncryptedFileFromInternalStorage(holder, "content_list").contains("\"1003\""));

        // issues the app doesn't hold yet (a rubric's next page) come by content ids
        String contentId = holder.getIssueRubrics().get(0).getRelatedContentIdsList().get(0);
        // Removing the issue first means the non-nil check after the fetch can only pass if the
        // fetch stored it again.
        holder.removeIssueByContentId(contentId);
        assertTrue(holder.getIssueByContentId(contentId).isNil());
        // Taken now so that the wait below needs a new event, not one counted during start-up.
        int dataLoaded = events.dataLoaded;
        WorkerFragment.getWorkerFragment().fetchIssueJSONForContentIds(Collections.singletonList(contentId));
        TestSupport.waitFor(() -> events.dataLoaded > dataLoaded, 30000);
        assertFalse(holder.getIssueByContentId(contentId).isNil());
        EventBus.getDefault().unregister(events);
    }
}
