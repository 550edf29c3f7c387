/*
 * Takes an owned, downloaded issue from its details screen into the reader and on to the text
 * reading screen under Robolectric. It then checks the article list, the text shown for a tapped
 * article, and the pager position in both reading directions. Each screen is built from the intent
 * the previous one recorded, since Robolectric only records started activities. Every wait polls
 * with a 10000 ms limit, because the articles and their HTML appear only some time after a screen
 * is built. shownArticle reads what the resumed article page last loaded, so the checks see the
 * page in front and not a neighbour the pager keeps alive.
 */
package com.melvarex.reader.reflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melvarex.IssueSteps;
import com.melvarex.ScreenSupport;
import com.melvarex.TestSupport;
import com.melvarex.controllers.IssueDetailsActivity;
import com.melvarex.model.GenericConst;
import com.melvarex.myguitarmag.R;
import com.melvarex.reader.ReaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

/**
 * The text reading of a downloaded issue, opened with the reader's reflow button: the article
 * list shows the issue's articles, and a tapped article shows its text, decrypted from the
 * downloaded reflow archive; read right to left, the arrows go to the neighbouring articles.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReflowActivityTest {

    @Test
    public void downloadedIssueListsItsArticlesAndShowsOne() throws Exception {
        // Gives the details screen of issue 1003 once its download has finished.
        IssueDetailsActivity details = IssueSteps.downloadOwnedIssue("1003");
        IssueSteps.tap(details, R.id.main_action_button);
        Intent readerIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, readerIntent).setup().get();
        IssueSteps.tap(reader, R.id.open_reflow_image_view);
        // The reader starts the reflow screen for a result, so the intent comes from the reader's
        // own shadow, not from the application's.
        Intent reflowIntent = shadowOf(reader).getNextStartedActivityForResult().intent;
        ReflowActivity reflow = Robolectric.buildActivity(ReflowActivity.class, reflowIntent).setup().get();
        // Waits until all five articles of the issue have been loaded into the screen.
        TestSupport.waitFor(() -> reflow.getArticlesList().size() == 5, 10000);

        IssueSteps.tap(reflow, R.id.list_button);
        List<String> titles = Arrays.asList("Editorial: the blues issue", "The blues shuffle",
                "Vintage amplifier test", "Interview: Lena Marsh", "Twelve bar blues in A");
        TestSupport.waitFor(() -> ScreenSupport.texts(reflow.getWindow().getDecorView()).containsAll(titles), 10000);

        RecyclerView list = ScreenSupport.find(reflow.findViewById(R.id.list_container), RecyclerView.class);
        // The row is found by its title and tapped, as a user would.
        ScreenSupport.tap(list, ScreenSupport.row(list, "The blues shuffle"));
        TestSupport.waitFor(() -> shownArticle(reflow).contains(
                "<p>The shuffle is the heartbeat of the blues. Play the root and the fifth"), 10000);
        // The page gets a whole HTML document, not a bare fragment of text.
        assertTrue(shownArticle(reflow).startsWith("<html>"));
        // Index 1 is the second article in left-to-right order, matching the tapped row, which is
        // second in the list.
        assertEquals(1, ((ViewPager) reflow.findViewById(R.id.view_pager)).getCurrentItem());

        // Read right to left, the articles sit mirrored in the pager, and the arrows go to the
        // article beside the shown one: the left arrow to the next, the right one back.
        readerIntent.putExtra(GenericConst.READING_DIRECTION, "RL");
        // The same reader intent, now carrying "RL", builds a fresh reader and reflow screen. The
        // first pair is left as it was.
        ReaderActivity rightToLeftReader = Robolectric.buildActivity(ReaderActivity.class, readerIntent).setup().get();
        IssueSteps.tap(rightToLeftReader, R.id.open_reflow_image_view);
        reflowIntent = shadowOf(rightToLeftReader).getNextStartedActivityForResult().intent;
        ReflowActivity rightToLeftReflow = Robolectric.buildActivity(ReflowActivity.class, reflowIntent).setup().get();
        ViewPager pager = rightToLeftReflow.findViewById(R.id.view_pager);
        TestSupport.waitFor(() -> shownArticle(rightToLeftReflow).contains("<h1>Editorial: the blues issue</h1>"), 10000);
        // The order is mirrored: with five articles, the first one (index 0 from the left) sits at
        // 5 - 1 - 0 = 4.
        assertEquals(4, pager.getCurrentItem());
        IssueSteps.tap(rightToLeftReflow, R.id.arrow_left_image_view);
        TestSupport.waitFor(() -> shownArticle(rightToLeftReflow).contains("<h1>The blues shuffle</h1>"), 10000);
        // The left arrow moved to the next article, which is one index lower when mirrored: from 4
        // to 3.
        assertEquals(3, pager.getCurrentItem());
        IssueSteps.tap(rightToLeftReflow, R.id.arrow_right_image_view);
        TestSupport.waitFor(() -> shownArticle(rightToLeftReflow).contains("<h1>Editorial: the blues issue</h1>"), 10000);
        // The right arrow went back one article: from 3 to 4.
        assertEquals(4, pager.getCurrentItem());
    }

    /** The HTML loaded in the article page in front (the resumed one), or "". */
    private static String shownArticle(ReflowActivity reflow) {
        // Scans every fragment, because the pager keeps neighbouring pages alive. Only a page that
        // has a view and is resumed counts as shown.
        for (Fragment fragment : reflow.getSupportFragmentManager().getFragments())
            if (fragment instanceof ReflowArticleFragment && fragment.getView() != null
                    && fragment.getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
                WebView webView = fragment.getView().findViewById(R.id.web_view);
                // A page that has loaded nothing yet is skipped. If no page qualifies, the method
                // returns "" and the caller's wait keeps polling.
                if (shadowOf(webView).getLastLoadDataWithBaseURL() != null)
                    return shadowOf(webView).getLastLoadDataWithBaseURL().data;
            }
        return "";
    }
}
