package com.melvarex.reader;

import android.graphics.RectF;
import android.util.SparseArray;

import androidx.fragment.app.FragmentActivity;

import com.melvarex.myguitarmag.R;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderViewController;
import com.melvarex.viewer.core.AsyncTask;
import com.melvarex.viewer.core.PDFCore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * Runs the text searches of the reader and drives its inline search bar
 * ({@link ReaderSearchView}): a text typed in the bar is searched in every page of the document,
 * keywords chosen in the index list or in the global search only in the pages given with them.
 * The hits are highlighted by the {@link ReaderViewController}; the bar's arrows go from one page
 * with hits to the next, and its label shows "page with hits / pages with hits".
 */
public class ReaderSearchViewController implements ReaderSearchView.ReaderSearchViewCallback {

    private final FragmentActivity activity;
    private final ReaderSearchView readerSearchView;
    private SearchTask searchTask;
    /**
     * Pages holding a result, ascending.
     */
    private final List<Integer> resultPages = new ArrayList<>();
    private int currentResultIndex = -1;

    public ReaderSearchViewController(FragmentActivity activity, ReaderSearchView readerSearchView) {
        this.activity = activity;
        this.readerSearchView = readerSearchView;
    }

    // MARK: - Searches

    /**
     * Searches each keyword in the given pages only, then shows the first page with a hit from the
     * current page on. When no page holds the text itself, the given pages are the results.
     *
     * @param pageIndexes 0-based pages
     */
    public void launchPagedSearchForKeywordsInPages(List<String> keywords, List<Integer> pageIndexes) {
        readerSearchView.setSearchText(android.text.TextUtils.join(" ", keywords));
        startSearch(keywords, new ArrayList<>(new TreeSet<>(pageIndexes)), true);
    }

    /**
     * Searches the text in every page.
     */
    public void launchSearchForText(String searchText) {
        List<Integer> allPages = new ArrayList<>();
        for (int pageIndex = 0; pageIndex < ReaderDataHolder.getReaderDataHolder().getDocumentPagesCount(); pageIndex++) {
            allPages.add(pageIndex);
        }
        startSearch(Collections.singletonList(searchText), allPages, false);
        ReaderEventsManager.getReaderEventsManager().tagSearchKeyword(searchText);
    }

    private void startSearch(List<String> keywords, List<Integer> pageIndexes, boolean givenPagesAreResults) {
        cancelSearch();
        readerSearchView.setResultsText(activity.getString(R.string.reader_searching));
        searchTask = new SearchTask(ReaderDataHolder.getReaderDataHolder().getPDFCore(), keywords, pageIndexes,
                givenPagesAreResults, this);
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stops a running search and removes the results and their highlights.
     */
    public void cancelSearch() {
        if (searchTask != null) {
            searchTask.cancel(false);
            searchTask = null;
        }
        resultPages.clear();
        currentResultIndex = -1;
        ReaderViewController readerViewController = getReaderViewController();
        if (readerViewController != null) {
            readerViewController.clearSearchHits();
        }
        readerSearchView.setResultsText(null);
    }

    private void onSearchFinished(SearchTask finishedTask, SparseArray<RectF[]> hits, List<Integer> pagesWithResults) {
        if (finishedTask != searchTask) {
            return;
        }
        searchTask = null;
        ReaderViewController readerViewController = getReaderViewController();
        if (readerViewController == null) {
            return;
        }
        for (int index = 0; index < hits.size(); index++) {
            readerViewController.setSearchHits(hits.keyAt(index), hits.valueAt(index));
        }
        resultPages.addAll(pagesWithResults);
        if (resultPages.isEmpty()) {
            readerSearchView.setResultsText(activity.getString(R.string.reader_search_no_result));
            return;
        }

        // The first result from the current page on, else the first one.
        int currentPageIndex = readerViewController.getCurrentPageIndex();
        currentResultIndex = 0;
        for (int index = 0; index < resultPages.size(); index++) {
            if (resultPages.get(index) >= currentPageIndex) {
                currentResultIndex = index;
                break;
            }
        }
        showCurrentResult();
    }

    private void showCurrentResult() {
        readerSearchView.setResultsText(activity.getString(R.string.reader_search_results, currentResultIndex + 1, resultPages.size()));
        ReaderViewController readerViewController = getReaderViewController();
        if (readerViewController != null) {
            readerViewController.goToPage(resultPages.get(currentResultIndex), false);
        }
    }

    private ReaderViewController getReaderViewController() {
        return (ReaderViewController) activity.getSupportFragmentManager().findFragmentById(R.id.reader_fragment_layout);
    }

    // MARK: - ReaderSearchViewCallback

    @Override
    public void onSearchTextSubmitted(String searchText) {
        launchSearchForText(searchText);
    }

    @Override
    public void onPreviousResultClicked() {
        if (resultPages.isEmpty()) {
            return;
        }
        currentResultIndex = (currentResultIndex - 1 + resultPages.size()) % resultPages.size();
        showCurrentResult();
    }

    @Override
    public void onNextResultClicked() {
        if (resultPages.isEmpty()) {
            return;
        }
        currentResultIndex = (currentResultIndex + 1) % resultPages.size();
        showCurrentResult();
    }

    @Override
    public void onSearchViewClosed() {
        cancelSearch();
    }

    // MARK: - Search task

    /**
     * Searches the keywords page by page through the PDF core, off the main thread.
     */
    private static class SearchTask extends AsyncTask<Void, Void, Void> {
        private final PDFCore core;
        private final List<String> keywords;
        private final List<Integer> pageIndexes;
        private final boolean givenPagesAreResults;
        private final ReaderSearchViewController readerSearchViewController;
        private final SparseArray<RectF[]> hits = new SparseArray<>();
        private final List<Integer> pagesWithResults = new ArrayList<>();

        private SearchTask(PDFCore core, List<String> keywords, List<Integer> pageIndexes, boolean givenPagesAreResults,
                           ReaderSearchViewController readerSearchViewController) {
            this.core = core;
            this.keywords = keywords;
            this.pageIndexes = pageIndexes;
            this.givenPagesAreResults = givenPagesAreResults;
            this.readerSearchViewController = readerSearchViewController;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (core == null) {
                return null;
            }
            for (int pageIndex : pageIndexes) {
                if (isCancelled()) {
                    return null;
                }
                List<RectF> pageHits = new ArrayList<>();
                for (String keyword : keywords) {
                    Collections.addAll(pageHits, core.searchPage(pageIndex, keyword));
                }
                if (!pageHits.isEmpty()) {
                    hits.put(pageIndex, pageHits.toArray(new RectF[0]));
                    pagesWithResults.add(pageIndex);
                }
            }
            if (pagesWithResults.isEmpty() && givenPagesAreResults) {
                pagesWithResults.addAll(pageIndexes);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            readerSearchViewController.onSearchFinished(this, hits, pagesWithResults);
        }
    }
}
