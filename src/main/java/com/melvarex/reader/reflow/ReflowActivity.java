/*
 * Shows an issue's reflowed articles in a swipeable pager, with an optional article list beside
 * it. onCreate reads the issue's content id, root directory, reading direction and opening page
 * from the intent, then loads reflow.json on a background task into articlesList and picks the
 * article nearest the opening page. When loading completes it builds the pager adapter (on a
 * reversed copy when reading right to left) and shows that article. The view callback, the list
 * selection and the arrows convert between article index and pager position with size - 1 - i in
 * right-to-left mode, so currentArticleIndex stays in reading order. Zoom is stored in shared
 * preferences and broadcast over EventBus, and finish returns the current article's first page to
 * the caller.
 */
package com.melvarex.reader.reflow;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.ReflowArticle;
import com.melvarex.myguitarmag.R;
import com.melvarex.reader.ReaderEventsManager;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.ObservableHandler;
import com.melvarex.utils.TaskDelegate;
import com.melvarex.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

public class ReflowActivity extends AppCompatActivity implements ReflowArticlesListFragment.ArticleSelectedListener {

    /**
     * Preference key; onCreate clears it on first read, so the central tutorial view appears only
     * on the first launch.
     */
    private static final String FIRST_REFLOW_LAUNCH = "first_reflow_launch";

    /**
     * Bundle key under which currentArticleIndex survives recreation of the activity.
     */
    private static final String CURRENT_ARTICLE_INDEX = "CURRENT_ARTICLE_INDEX";

    /**
     * Id for the delayed tutorial-hiding runnable, checked with hasActiveRunnable so a second hide
     * is not scheduled while one is pending.
     */
    private static final int TASK_ID = 198;
    private ReflowArticlesListFragment reflowArticlesListFragment;
    private ReflowView reflowView;
    private List<ReflowArticle> articlesList;
    /**
     * Index into articlesList in reading order, never a mirrored pager position; -1 until the
     * article for the opening page has been chosen.
     */
    private int currentArticleIndex;
    private SharedPreferences.Editor editor;
    private String reflowPath, issueRootPath, issueContentId;
    /**
     * Text zoom multiplier, stepped by 0.2 and kept within 1.0 to 2.0 by the zoom buttons.
     */
    private float zoomFactor;
    /**
     * isActivityRecreated is set when restoring from saved state and stops the tutorial arrows
     * showing on load.
     */
    private boolean firstReflowLaunch,isActivityRecreated;
    private ObservableHandler tutorialVisibilityHandler;
    private ReadingDirection readingDirection;

    public enum ReadingDirection {
        LEFT_TO_RIGHT,
        RIGHT_TO_LEFT
    }

    private final ReflowView.ReflowViewCallback reflowViewCallback = new ReflowView.ReflowViewCallback() {

        private boolean selectionFromList;

        @Override
        public void onListButtonClicked() {
            initArticlesListFragment();
        }


        // Example with 10 articles read right to left: pager position 0 is article 9, position 9
        // is article 0.
        @Override
        public void onArticlePageChanged(int position) {
            // Pager positions are mirrored when reading right to left
            if (readingDirection == ReadingDirection.RIGHT_TO_LEFT) {
                position = articlesList.size() - 1 - position;
            }
            if (reflowArticlesListFragment != null && !selectionFromList) {
                reflowArticlesListFragment.highlightArticleAtIndex(position, true);
            }

            selectionFromList = false;

            // Shows the arrows and schedules their hiding five seconds later, unless a hide is
            // pending, so further swipes within those five seconds do not extend the timer.
            if(!tutorialVisibilityHandler.hasActiveRunnable(TASK_ID)){
                reflowView.showTutorialArrows();
                tutorialVisibilityHandler.postDelayed(TASK_ID,5000L,hideTutorialViewsRunnable);
            }
            // Reports the one-based article number, so index 9 is tagged as 10.
            ReaderEventsManager.getReaderEventsManager().tagOpenReflowAtPage(position + 1);
            currentArticleIndex = position;
        }

        @Override
        public void onClose() {
            finish();
        }

        // Steps 1.0, 1.2, 1.4 and so on, capped at 2.0.
        @Override
        public void onZoomInClicked() {
            zoomFactor += 0.2f;
            if (zoomFactor > 2.0f) {
                zoomFactor = 2.0f;
            }
            updateZoomFactor();
        }

        // The adapter value only reaches fragments created later; fragments already alive pick up
        // the change from the posted event.
        private void updateZoomFactor() {
            editor.putFloat("reflow_zoom_factor", zoomFactor).apply();
            reflowArticlePagerAdapter.setZoomFactor(zoomFactor);
            EventBus.getDefault().post(new ZoomChangedEvent(zoomFactor));
        }

        @Override
        public void onZoomOutClicked() {
            // Steps down by 0.2 with a floor of 1.0.
            zoomFactor -= 0.2f;
            if (zoomFactor < 1.0f) {
                zoomFactor = 1.0f;
            }
            updateZoomFactor();
        }

        // Example with 10 articles and current index 3: right to left gives pager position 10 - 1
        // - 4 = 5, which is article 4; left to right gives position 2.
        @Override
        public void onArrowLeftClicked() {

            // In right-to-left mode the left arrow moves to the next article, at the mirrored
            // pager position; in left-to-right mode it moves to the previous one.
            int newItem = readingDirection == ReadingDirection.RIGHT_TO_LEFT ? articlesList.size() - 1 - (currentArticleIndex + 1) : currentArticleIndex - 1;
            reflowView.showHtmlPageAtIndex(newItem);
            if (!reflowView.articlesListMustStayVisible()) {
                reflowView.hideArticlesListContainerView();
            }
        }

        // Example with 10 articles and current index 3: right to left gives pager position 10 - 1
        // - 2 = 7, which is article 2; left to right gives position 4.
        @Override
        public void onArrowRightClicked() {

            // Mirror of the left arrow: the previous article in right-to-left mode, at the
            // mirrored pager position, the next in left-to-right mode.
            int newItem = readingDirection == ReadingDirection.RIGHT_TO_LEFT ? articlesList.size() - 1 - (currentArticleIndex - 1) : currentArticleIndex + 1;
            reflowView.showHtmlPageAtIndex(newItem);


            if (!reflowView.articlesListMustStayVisible()) {
                reflowView.hideArticlesListContainerView();
            }

        }

    };




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fullscreen without a title bar, and the screen stays on while reading.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.reflow_layout);

        reflowView = findViewById(R.id.reflow_layout);

        articlesList = new ArrayList<>();

        Bundle extras = getIntent().getExtras();

        issueContentId = extras.getString("contentId");
        issueRootPath = extras.getString("ISSUE_ROOT_DIR");

        // Both the reflow.json index and the article HTML files live in this directory.
        reflowPath = issueRootPath + File.separator + "reflow";

        // The extra must name a constant exactly, LEFT_TO_RIGHT or RIGHT_TO_LEFT, otherwise
        // valueOf throws.
        readingDirection = ReadingDirection.valueOf(extras.getString("READING_DIRECTION"));

        int initialPageIndex = extras.getInt("CURRENT_PAGE");

        // On a fresh start -1 makes the loader choose the article from the opening page; after
        // recreation the saved index is kept instead.
        if (savedInstanceState == null) {
            currentArticleIndex = -1;
        } else {
            currentArticleIndex = savedInstanceState.getInt(CURRENT_ARTICLE_INDEX, -1);
            isActivityRecreated = true;
        }

        reflowView.setReflowViewCallback(reflowViewCallback);
        reflowView.resolveArticleListVisibilityForOrientation();

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sharedPrefs.edit();

        zoomFactor = sharedPrefs.getFloat("reflow_zoom_factor", 1.0f);

        // Read before clearing, so the field stays true for this launch only.
        firstReflowLaunch = sharedPrefs.getBoolean(FIRST_REFLOW_LAUNCH, true);
        if (firstReflowLaunch) {
            editor.putBoolean(FIRST_REFLOW_LAUNCH, false).apply();
        }

        // Reading and parsing run off the main thread; a read or JSON error is reported and leaves
        // the list empty or partly filled, with the index possibly still -1.
        Utils.executeTask(this, new TaskDelegate() {
            @Override
            public String executeAsynchronously() {
                try {
                    String reflowContents = GenericFileUtils.readFileFromExternalStorage(reflowPath, "reflow.json");

                    JSONArray articlesArray = new JSONArray(reflowContents);

                    for (int i = 0; i < articlesArray.length(); i++) {
                        ReflowArticle article = new ReflowArticle();
                        article.fillObjectFromJSON(articlesArray.getJSONObject(i));
                        articlesList.add(article);
                    }

                    // Only a fresh start maps the page to an article; a restored index is left as
                    // saved.
                    if (currentArticleIndex == -1) {
                        currentArticleIndex = getArticleIndexForPageIndex(initialPageIndex);
                    }

                } catch (JSONException | IOException e) {
                    AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
                }
                return null;
            }

            @Override
            public void executeOnCompletion(String resultObject) {

                // Runs once the list is loaded: the pager is built first, then the list fragment
                // is attached if the layout must keep it visible.
                fillReflowViewAdaptersFromModel();

                if (reflowView.articlesListMustStayVisible()) {
                    initArticlesListFragment();
                }

            }
        });

        tutorialVisibilityHandler = new ObservableHandler(Looper.getMainLooper());

    }

    // Picks the article whose associated pages are closest to the given zero-based page index
    private int getArticleIndexForPageIndex(int pageIndex) {

        int minDistance = Integer.MAX_VALUE;
        int articleIndex = 0;

        for (int i = 0; i < articlesList.size(); i++) {

            ReflowArticle currentArticle = articlesList.get(i);

            for (Integer associatedPageNumber : currentArticle.getAssociatedPagesNumbers()) {

                // Associated page numbers are one-based, hence pageIndex + 1. Only a strictly
                // smaller distance replaces the choice, so ties keep the earlier article: page
                // index 4 with article 0 on pages {2, 3} and article 1 on {7} both give 2, and
                // article 0 wins. An empty list yields 0.
                int difference = Math.abs((pageIndex + 1) - associatedPageNumber);

                if (difference < minDistance) {
                    articleIndex = i;
                    minDistance = difference;
                }

            }

        }
        return articleIndex;
    }

    /**
     * Each call creates a new list fragment that replaces any one in list_container and starts
     * highlighted at the current article; the field keeps it for later highlighting.
     */
    private void initArticlesListFragment() {

        reflowArticlesListFragment = new ReflowArticlesListFragment();
        reflowArticlesListFragment.setCurrentArticleIndex(currentArticleIndex);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.list_container, reflowArticlesListFragment);
        fragmentTransaction.commit();

    }

    /**
     * List positions are in reading order and are mirrored to a pager position only after
     * highlighting. The tutorial is hidden at once through a post and its pending delayed hide is
     * cancelled.
     */
    @Override
    public void onArticleSelectedAtIndex(int position) {
        reflowView.post(hideTutorialViewsRunnable);
        tutorialVisibilityHandler.removeCallbacks(hideTutorialViewsRunnable);

        reflowArticlesListFragment.highlightArticleAtIndex(position, true);
        if (readingDirection == ReadingDirection.RIGHT_TO_LEFT) {
            position = articlesList.size() - 1 - position;
        }

        reflowView.showHtmlPageAtIndex(position);
        if (!reflowView.articlesListMustStayVisible()) {
            reflowView.hideArticlesListContainerView();
        }
    }

    /**
     * Shared by the delayed hide after page changes and the immediate hide on list selection.
     */
    private final Runnable hideTutorialViewsRunnable = () -> {
        reflowView.hideTutorialArrows();
        reflowView.hideTutorialCentralView();
    };

    /**
     * Assigned only in fillReflowViewAdaptersFromModel, once the articles are loaded.
     */
    private ReflowArticlePagerAdapter reflowArticlePagerAdapter;

    private void fillReflowViewAdaptersFromModel() {

        reflowArticlePagerAdapter = new ReflowArticlePagerAdapter(getSupportFragmentManager());
        // Left to right, the pager shares the activity's list instance.
        List<ReflowArticle> pagerArticlesList = articlesList;
        if (readingDirection == ReadingDirection.RIGHT_TO_LEFT) {
            // The pager holds the articles mirrored, the first article at its last position.
            pagerArticlesList = new ArrayList<>(articlesList);
            Collections.reverse(pagerArticlesList);
        }
        reflowArticlePagerAdapter.setArticlesList(pagerArticlesList);
        reflowArticlePagerAdapter.setZoomFactor(zoomFactor);

        reflowView.getViewPager().setAdapter(reflowArticlePagerAdapter);

        if (readingDirection == ReadingDirection.RIGHT_TO_LEFT) {
            // Example with 10 articles: article index 2 opens at pager position 7.
            reflowView.showHtmlPageAtIndex(reflowArticlePagerAdapter.getCount() - 1 - currentArticleIndex);
        } else {
            reflowView.showHtmlPageAtIndex(currentArticleIndex);
        }

        // The central tutorial view shows on the first launch only; the arrows show on every
        // launch that is not a recreation.
        if (firstReflowLaunch) {
            reflowView.showTutorialCentralView();
        }

        if(!isActivityRecreated){
            reflowView.showTutorialArrows();
        }
    }

    /**
     * Converts the article's lowest associated page number to a zero-based page index, e.g. pages
     * {12, 14} give 11; an index outside the list gives 0. An article with no associated pages
     * makes Collections.min throw NoSuchElementException.
     */
    private int getFirstPageIndexForArticle(int articleIndex) {
        if (articleIndex < 0 || articleIndex >= articlesList.size()) {
            return 0;
        }

        return Collections.min(articlesList.get(articleIndex).getAssociatedPagesNumbers()) - 1;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored so a recreated activity reopens the same article instead of remapping from the
        // intent's page.
        outState.putInt(CURRENT_ARTICLE_INDEX, currentArticleIndex);
    }

    /**
     * Builds one ReflowArticleFragment per pager position from the list it is given.
     */
    private static class ReflowArticlePagerAdapter extends FragmentStatePagerAdapter {

        private List<ReflowArticle> articlesList;
        private float zoomFactor;

        public ReflowArticlePagerAdapter(FragmentManager fm) {
            // Only the visible article fragment is resumed. The adapter shares the activity's list
            // (a mirrored copy when reading right to left) and gives each fragment the zoom in
            // effect when it is created.
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        public void setZoomFactor(float zoomFactor) {
            this.zoomFactor = zoomFactor;
        }

        public void setArticlesList(List<ReflowArticle> list) {
            this.articlesList = list;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Each fragment gets the zoom set on the adapter at the moment it is created, and the
            // article passed as JSON arguments.
            return ReflowArticleFragment.newInstance(zoomFactor, articlesList.get(position));
        }

        @Override
        public int getCount() {
            return articlesList.size();
        }

    }

    /**
     * The list in reading order, never the mirrored pager copy.
     */
    public List<ReflowArticle> getArticlesList() {
        return articlesList;
    }

    /**
     * Article fragments build their HTML and media paths from this directory.
     */
    public String getReflowPath() {
        return reflowPath;
    }

    @SuppressWarnings("unused")
    public String getIssueRootPath() {
        return issueRootPath;
    }

    /**
     * Routes back through finish so the last page is returned and stored.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void finish() {
        // Back and close both come here. The caller receives the page, and it is also stored under
        // the issue's content id, once an article was shown: with none (-1, the reflow file
        // missing or unreadable) the reader's page is kept.
        Intent lastPageIntent = new Intent();
        if (currentArticleIndex != -1) {
            int lastViewedPageIndex = getFirstPageIndexForArticle(currentArticleIndex);

            lastPageIntent.putExtra("LAST_SELECTED_PAGE", lastViewedPageIndex);
            editor.putInt(issueContentId, lastViewedPageIndex).apply();
        }
        setResult(RESULT_OK, lastPageIntent);

        super.finish();
    }

}
