/*
 * Starts the app, saves a bookmark for page index 3 of issue 1003 through BookmarksManager, opens
 * the Bookmarks tab and checks that the list shows a header with the issue name and then a row
 * with the page label. Tapping the row's delete button must then clear both the saved file and the
 * list, header included.
 */
package com.melvarex.controllers;

import static com.melvarex.ScreenSupport.row;
import static com.melvarex.ScreenSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melvarex.ScreenSupport;
import com.melvarex.TestSupport;
import com.melvarex.helpers.BookmarksManager;
import com.melvarex.kiosk.KioskServer;
import com.melvarex.model.Bookmark;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.MainActivity;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.views.bookmarks.BookmarksView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The Bookmarks tab: a page bookmarked the way the reader does it (BookmarksManager, saved to the
 * app's file) is listed under its issue; its delete button removes it from the list and from the
 * saved file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BookmarksFragmentTest {

    @Test
    public void aSavedBookmarkIsListedUnderItsIssueAndDeleteRemovesIt() throws Exception {
        KioskServer.start();
        TestSupport.bindAppServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(GenericMagDataHolder.getSharedInstance()::isAppStartupCompleted, 30000);
        String issueName = GenericMagDataHolder.getSharedInstance().getIssueByContentId("1003").issueName;

        // As ReaderBookmarksFragment does on page 4 (index 3) of issue 1003.
        BookmarksManager bookmarksManager = BookmarksManager.getBookmarksManager();
        bookmarksManager.addBookmark(new Bookmark("1003", 3, issueName));
        bookmarksManager.saveBookmarksData(activity);
        // The saved file is encrypted, so savedBookmarks decrypts it and the test looks for the
        // quoted content id; the wait allows for a save that completes later.
        TestSupport.waitFor(() -> savedBookmarks().contains("\"1003\""), 10000);

        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_bookmarks);
        View window = activity.getWindow().getDecorView();
        // The label expected on the bookmark's row, built from the page_number string.
        String page = activity.getString(R.string.page_number, 4);
        TestSupport.waitFor(() -> texts(window).contains(page), 10000);
        // The list is looked up inside the first BookmarksView of the window, so a recycler_view
        // id elsewhere in the window is not picked up.
        RecyclerView list = ScreenSupport.find(window, BookmarksView.class).findViewById(R.id.recycler_view);
        List<String> shown = texts(list);
        // The issue's header, then the bookmark's row.
        assertEquals(shown.toString(), 2, list.getChildCount());
        assertEquals(issueName, shown.get(0));
        assertTrue(texts(list.getChildAt(1)).contains(page));

        // row lays out the window and returns the child whose texts include the page label.
        row(list, page).findViewById(R.id.delete_button).performClick();
        TestSupport.waitFor(() -> !savedBookmarks().contains("\"1003\""), 10000);
        assertFalse(texts(window).contains(page));
        // With its only bookmark gone, the issue's header goes too, leaving no children.
        assertEquals(0, list.getChildCount());
        assertTrue(bookmarksManager.getBookmarksList().isEmpty());
    }

    private static String savedBookmarks() {
        return GenericFileUtils.readEncryptedFileFromInternalStorage(RuntimeEnvironment.getApplication(), BookmarksManager.BOOKMARKS_FILE_NAME);
    }
}
