package com.melvarex.controllers;

import static com.melvarex.ScreenSupport.tap;
import static com.melvarex.ScreenSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.ScreenSupport;
import com.melvarex.TestSupport;
import com.melvarex.kiosk.KioskServer;
import com.melvarex.model.GenericConst;
import com.melvarex.model.Issue;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.MainActivity;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.search.ContentSearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The home screen's search: the button opens the search screen; a word found only in the text of
 * issue 1001 ("humidifier", in its winter gear guide) brings back that issue's cover alone, and a
 * tap on it opens the search details of that issue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchActivityTest {

    @Test
    public void aWordOfAnIssueFindsItsCoverAndOpensItsDetails() throws Exception {
        SearchActivity search = searchFromHome("humidifier");
        ContentSearchView results = search.findViewById(R.id.content_search_view);

        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId("1001");
        List<IssueCoverView.IssueCoverViewAdapter> covers = results.getIssueCoverViewAdaptersList();
        assertEquals(1, covers.size());
        assertEquals(issue.coverURL, covers.get(0).coverURL);
        View window = search.getWindow().getDecorView();
        assertTrue(texts(window).contains(search.getResources().getQuantityString(R.plurals.search_results_count, 1, 1, "humidifier")));

        // The cover is the row after the header.
        RecyclerView grid = results.findViewById(R.id.recycler_view);
        tap(grid, grid.findViewHolderForAdapterPosition(1).itemView);
        TestSupport.waitFor(() -> details(search) != null, 10000);
        List<String> shown = texts(details(search));
        assertTrue(shown.toString(), shown.contains(issue.issueName));
        assertTrue(shown.toString(), shown.contains(search.getString(R.string.page_number, 2)));
    }

    /**
     * In landscape, issue 1001 (no preview) has its main button right under its name; and when
     * both its cover URLs fail while the kiosk answers, the spare is asked for once per load of
     * the main one (by the cover and the animated background), not again and again.
     */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void detailsHeaderWithoutPreviewAndWithMissingCovers() throws Exception {
        SearchActivity search = searchFromHome("humidifier");
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId("1001");
        issue.coverURL = KioskServer.BASE_URL + "covers/missing.png";
        issue.coverSpareURL = KioskServer.BASE_URL + "spare/covers/missing.png";
        ContentSearchView results = search.findViewById(R.id.content_search_view);
        RecyclerView grid = results.findViewById(R.id.recycler_view);
        tap(grid, grid.findViewHolderForAdapterPosition(1).itemView);
        TestSupport.waitFor(() -> details(search) != null, 10000);

        View header = details(search).findViewById(R.id.search_details_header_view);
        ScreenSupport.layout(details(search));
        assertEquals(View.GONE, header.findViewById(R.id.preview_button).getVisibility());
        assertEquals(header.findViewById(R.id.cover_text_view).getBottom() + Utils.convertDpToPx(search, 25),
                header.findViewById(R.id.main_action_button).getTop());

        // Glide may fetch a URL more than once per load, so the spare's count is held to the main's.
        TestSupport.waitFor(() -> requestsFor("/spare/covers/missing.png") > 0, 10000);
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(requestsFor("/covers/missing.png"), requestsFor("/spare/covers/missing.png"));
    }

    /** Starts the app, opens the search from Home and waits for the results of the word. */
    private static SearchActivity searchFromHome(String word) throws InterruptedException {
        KioskServer.start();
        TestSupport.bindAppServices();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(GenericMagDataHolder.getSharedInstance()::isAppStartupCompleted, 30000);
        TestSupport.waitFor(() -> main.findViewById(R.id.search_button) != null
                && main.findViewById(R.id.search_button).getVisibility() == View.VISIBLE, 30000);
        assertTrue(main.findViewById(R.id.search_button).performClick());
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), started.getComponent().getClassName());

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started).setup().get();
        ((EditText) search.findViewById(R.id.search_edit_text)).setText(word);
        search.findViewById(R.id.search_button).performClick();
        ContentSearchView results = search.findViewById(R.id.content_search_view);
        TestSupport.waitFor(() -> !results.getIssueCoverViewAdaptersList().isEmpty(), 30000);
        return search;
    }

    private static long requestsFor(String path) {
        return KioskServer.requests().stream().filter(request -> request.path.equals(path)).count();
    }

    /** The window of the search details dialog, or null while it is not shown. */
    private static View details(SearchActivity search) {
        MCSearchFragment fragment = (MCSearchFragment) search.getSupportFragmentManager().findFragmentByTag(GenericConst.MC_SEARCH_FRAGMENT_TAG);
        SearchDetailsFragment details = (SearchDetailsFragment) fragment.getChildFragmentManager().findFragmentByTag(GenericConst.SEARCH_DETAIL_FRAGMENT_TAG);
        return details == null || details.getDialog() == null ? null : details.getDialog().getWindow().getDecorView();
    }
}
