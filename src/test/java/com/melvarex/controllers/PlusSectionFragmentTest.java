/*
 * Drives the More tab end to end. The kiosk server and app services start, MainActivity is built,
 * and the test waits for startup to finish before switching the bottom navigation to More. It then
 * checks every served plus link and taps one link of each kind. Each tap goes through tapLink,
 * which idles the main looper so fragment transactions and dialogs have committed before any
 * lookup. open builds on tapLink: it finds the full-screen dialog by tag and returns the class of
 * its content. Reset data is tapped last, and after it issue 1001's timestamp reads 0.
 */
package com.melvarex.controllers;

import static com.melvarex.ScreenSupport.row;
import static com.melvarex.ScreenSupport.tap;
import static com.melvarex.ScreenSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melvarex.ScreenSupport;
import com.melvarex.TestSupport;
import com.melvarex.kiosk.KioskServer;
import com.melvarex.model.Issue;
import com.melvarex.model.PlusSectionLink;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.MainActivity;
import com.melvarex.myguitarmag.R;
import com.melvarex.views.plus.PlusSectionView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The More tab on a phone: the kiosk's plus links are listed, and a tap on each kind opens its
 * screen full screen (subscription sign-in, settings, help, an internal web page, credits) or the
 * bookmarks, asks before restoring purchases, or resets the catalog data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlusSectionFragmentTest {

    @Test
    public void everyServedLinkIsListedAndEachKindDoesItsAction() throws Exception {
        KioskServer.start();
        TestSupport.bindAppServices();
        // The host's part: a device always has an ANDROID_ID (the settings screen shows it).
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f1c2b3a4d6e7f80");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to 30000 ms; the plus link list read below is only used once startup reports
        // completion.
        TestSupport.waitFor(GenericMagDataHolder.getSharedInstance()::isAppStartupCompleted, 30000);
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_more);
        // Without this idle, the fragment switch to More may not be committed, and
        // findFragmentById would return the previous tab.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment more = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        // The links' RecyclerView sits inside the PlusSectionView found in the More fragment's
        // view.
        RecyclerView list = ScreenSupport.find(more.getView(), PlusSectionView.class).findViewById(R.id.recycler_view);
        // row returns null when no row carries the title, so a missing link fails with its title
        // as the message, not a NullPointerException.
        for (PlusSectionLink link : GenericMagDataHolder.getSharedInstance().getPlusSectionLinkList())
            assertTrue(link.title, row(list, link.title) != null && texts(row(list, link.title)).contains(link.description));

        // Most link kinds add their full-screen dialog to the More fragment's child manager.
        FragmentManager children = more.getChildFragmentManager();
        assertEquals(EditorSubscriptionFragment.class, open(list, "My subscription", children, "editor_subscription_fragment"));
        assertEquals(SettingsFragment.class, open(list, "Settings", children, "settings_fragment"));
        assertEquals(SupportFragment.class, open(list, "Help", children, "support_fragment"));
        assertEquals(AboutFragment.class, open(list, "About", children, "about_fragment"));
        assertEquals(WebFragment.class, open(list, "Terms of use", children, "web_fragment"));
        // The web dialog's content is searched for its WebView to read the URL it loaded.
        WebView page = ScreenSupport.find(children.findFragmentByTag("web_fragment").getView(), WebView.class);
        assertEquals(KioskServer.BASE_URL + "web/pages/terms.html", shadowOf(page).getLastLoadedUrl());
        // Bookmarks is the exception: its dialog is added to the activity's fragment manager.
        assertEquals(BookmarksFragment.class, open(list, "Bookmarks", activity.getSupportFragmentManager(), "bookmarks_fragment"));

        tapLink(list, "Restore purchases");
        Dialog restore = ScreenSupport.dialogWith(activity.getString(R.string.restore_dialog_message));
        assertNotNull(restore);
        // Dismissed so that the next tap reaches the list rather than the dialog.
        restore.dismiss();

        // A positive timestamp beforehand is what makes the drop to 0 after the reset meaningful.
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId("1001");
        assertTrue(issue.issueTimestamp > 0);
        tapLink(list, "Reset data");
        assertEquals(activity.getString(R.string.data_reset), ShadowToast.getTextOfLatestToast());
        assertEquals(0, issue.issueTimestamp);
    }

    /** Taps the link of that title, as a user would, and lets the screen update. */
    private static void tapLink(RecyclerView list, String title) {
        tap(list, row(list, title));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the link; the class of the screen then held by the full-screen dialog of that tag. */
    private static Class<?> open(RecyclerView list, String title, FragmentManager manager, String tag) {
        tapLink(list, title);
        FullscreenFragment dialog = (FullscreenFragment) manager.findFragmentByTag(tag);
        // The tag is the failure message; the dialog must exist, have created its Dialog, and be
        // showing.
        assertTrue(tag, dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing());
        // The screen is the fragment held in content_layout by the dialog's child manager. If the
        // tag holds a fragment other than a FullscreenFragment, the cast above throws instead.
        return dialog.getChildFragmentManager().findFragmentById(R.id.content_layout).getClass();
    }
}
