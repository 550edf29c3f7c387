/*
 * Drives the News tab end to end. After startup it switches to the RSS tab, reads the expected
 * item titles directly from stubs/kiosk/data/rss.json, and waits until all of them are on screen.
 * It then checks the lock icons of three known rows and taps them from most to least restricted:
 * the subscriber-only item, then the paid one, then the free one. Every article check goes through
 * article(), which looks up the full-screen web fragment by its tag. The paid article is dismissed
 * and the looper idled before the free tap, so the free check reads a newly shown dialog.
 */
package com.melvarex.controllers;

import static com.melvarex.ScreenSupport.row;
import static com.melvarex.ScreenSupport.tap;
import static com.melvarex.ScreenSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melvarex.ScreenSupport;
import com.melvarex.TestSupport;
import com.melvarex.kiosk.KioskServer;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.MainActivity;
import com.melvarex.myguitarmag.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The News tab (RSS): the kiosk's first feed lists its items; for a user without purchase or
 * subscription a free item opens its article, a paid one opens only its free version and a
 * subscriber-only one shows the locked notice instead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RssFeedParentFragmentTest {

    @Test
    public void newsFeedListsItsItemsAndKeepsTheGates() throws Exception {
        KioskServer.start();
        TestSupport.bindAppServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(GenericMagDataHolder.getSharedInstance()::isAppStartupCompleted, 30000);
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_rss_feed);

        // The path is relative to the test's working directory, and only the first feed's items
        // are expected.
        JSONArray items = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/kiosk/data/rss.json")),
                StandardCharsets.UTF_8)).getJSONArray("feeds").getJSONObject(0).getJSONArray("items");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.length(); i++)
            titles.add(items.getJSONObject(i).getString("title"));
        View window = activity.getWindow().getDecorView();
        // Matches the titles anywhere in the window, so this only waits for loading; newsList then
        // picks the News page's list.
        TestSupport.waitFor(() -> texts(window).containsAll(titles), 30000);
        RecyclerView list = newsList(activity);

        // Locks: none on the free item, one on the paid and on the subscriber-only item.
        assertEquals(View.GONE, lockOf(row(list, "New signature guitar announced")));
        assertEquals(View.VISIBLE, lockOf(row(list, "Master the minor sixth arpeggio")));
        assertEquals(View.VISIBLE, lockOf(row(list, "Subscribers: the full Lena Marsh interview")));

        // Subscriber-only: the locked notice, no article.
        tap(list, row(list, "Subscribers: the full Lena Marsh interview"));
        // Idled so the notice dialog is shown before it is searched for.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog notice = ScreenSupport.dialogWith(activity.getString(R.string.you_need_editor_subscription));
        assertNotNull(notice);
        // No web_fragment means the tap opened no article.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("web_fragment"));
        // Dismissed so the next tap reaches the list.
        notice.dismiss();

        // Paid, not bought: the free version (first sentence and a buy link), not the whole text.
        tap(list, row(list, "Master the minor sixth arpeggio"));
        // The free version arrives as inline HTML through loadDataWithBaseURL, so the wait needs
        // both the dialog and that loaded data.
        TestSupport.waitFor(() -> article(activity) != null && shadowOf(article(activity)).getLastLoadDataWithBaseURL() != null, 30000);
        String shown = shadowOf(article(activity)).getLastLoadDataWithBaseURL().data;
        // On failure the message is the whole HTML shown.
        assertTrue(shown, shown.contains("The minor sixth arpeggio adds a jazzy colour to the blues.") && shown.contains("Buy this article"));
        // A phrase from further into the article must be absent, which shows only the free version
        // was loaded.
        assertFalse(shown.contains("slide the shape up two frets"));
        ((FullscreenWebFragment) activity.getSupportFragmentManager().findFragmentByTag("web_fragment")).dismiss();
        // Idled so the dismissal commits. Otherwise article() could still find the paid article's
        // web view below.
        shadowOf(Looper.getMainLooper()).idle();

        // Free: its article page.
        tap(list, row(list, "New signature guitar announced"));
        // Either way of loading ends the wait, so a wrong load fails at the asserts with a message
        // instead of a timeout.
        TestSupport.waitFor(() -> article(activity) != null && (shadowOf(article(activity)).getLastLoadedUrl() != null
                || shadowOf(article(activity)).getLastLoadDataWithBaseURL() != null), 30000);
        // Inline data on this web view would mean the paid article's page is still being shown.
        assertNull("an earlier article's page is shown", shadowOf(article(activity)).getLastLoadDataWithBaseURL());
        assertEquals(KioskServer.BASE_URL + "web/rss/news-1.html", shadowOf(article(activity)).getLastLoadedUrl());
    }

    /** The list of the feed shown first (the kiosk's first feed). */
    private static RecyclerView newsList(MainActivity activity) {
        Fragment parent = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        // Fails when the RSS tab is not hosted by RssFeedParentFragment.
        assertTrue(parent instanceof RssFeedParentFragment);
        // Pages are told apart by the "title" in their arguments; a page without arguments would
        // throw here.
        for (Fragment page : parent.getChildFragmentManager().getFragments())
            if ("News".equals(page.getArguments().getString("title")))
                return page.getView().findViewById(R.id.recycler_view);
        throw new AssertionError("no News page");
    }

    private static int lockOf(View row) {
        return row.findViewById(R.id.locker_image_view).getVisibility();
    }

    /** The web view of the article screen, or null while it is not shown. */
    private static WebView article(MainActivity activity) {
        FullscreenWebFragment web = (FullscreenWebFragment) activity.getSupportFragmentManager().findFragmentByTag("web_fragment");
        // Null until the fragment exists and has created its dialog; the WebView is then looked up
        // in the dialog's window.
        return web == null || web.getDialog() == null ? null : ScreenSupport.find(web.getDialog().getWindow().getDecorView(), WebView.class);
    }
}
