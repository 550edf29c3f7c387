/*
 * Shows a full-screen dialog for searching one issue's keyword index. The user picks a keyword
 * from autocomplete, can narrow its result lines with a longer filter text, and taps a result to
 * jump to its page. The index is a JSON file parsed off the main thread by ListSearchWorker into
 * collections owned by ListSearchDataHolder, a retained child fragment, so parsed data outlives a
 * recreated dialog. When parsing ends, or at once if data is already there, bindDataToView hands
 * the keywords to the view and restores the last search saved in shared preferences.
 * fillViewWithSearchResultForKeyword turns the chosen keyword's entries into adaptersList, which
 * the tap handler then reads for page numbers.
 */
package com.melvarex.reader;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.myguitarmag.R;
import com.melvarex.reader.ReaderSearchListItemView.ReaderSearchListItemViewAdapter;
import com.melvarex.reader.ReaderSearchListView.ReaderSearchListViewCallback;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderViewController;
import com.melvarex.viewer.core.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderSearchListFragment extends AppCompatDialogFragment {
    /**
     * Keys in the app's default shared preferences for the last chosen keyword and filter text;
     * bindDataToView reads them back, so a later dialog reopens the same search.
     */
    static final String SUGGESTED_KEYWORD_PREF_NAME = "suggested_keyword";
    static final String FILTERED_KEYWORD_PREF_NAME = "filtered_keyword";
    private SharedPreferences userPrefs;
    /**
     * One editor is kept for all writes, and each write is followed by apply().
     */
    private SharedPreferences.Editor preferencesEditor;
    private ReaderDataHolder readerDataHolder;
    private ListSearchDataHolder listSearchDataHolder;
    private ReaderSearchListView readerSearchListView;
    private ReaderViewController readerViewController;
    /**
     * Used as the exact key into resultsMap; it starts empty in onCreate and is set when a
     * suggestion is picked or restored.
     */
    private String selectedSuggestion;
    /**
     * Text the listed lines must contain, ignoring case; it equals the keyword right after a pick.
     */
    private String filteredSuggestion;
    /**
     * The same list is rebuilt in place for each search and handed to the view, and taps index
     * into it, so it always matches the rows shown.
     */
    private List<ReaderSearchListItemViewAdapter> adaptersList;
    private final ReaderSearchListViewCallback readerSearchListViewCallback = new ReaderSearchListViewCallback() {
        @Override
        public void onKeywordFilterChanged(String keywordFilter) {
            if (Utils.isEmptyString(keywordFilter)) {
                readerSearchListView.clearResults();
            } else if (keywordFilter.toLowerCase().contains(selectedSuggestion.toLowerCase())) {
                filteredSuggestion = keywordFilter;
                fillViewWithSearchResultForKeyword(selectedSuggestion, filteredSuggestion);
                preferencesEditor.putString(FILTERED_KEYWORD_PREF_NAME, filteredSuggestion).apply();
            }
        }

        // Picking a suggestion resets the filter to the keyword itself, so every line containing
        // it is listed.
        @Override
        public void onKeywordSuggestionSelected(String keyword) {
            selectedSuggestion = keyword;
            filteredSuggestion = keyword;
            fillViewWithSearchResultForKeyword(selectedSuggestion, filteredSuggestion);

            preferencesEditor.putString(SUGGESTED_KEYWORD_PREF_NAME, selectedSuggestion).apply();
        }

        @Override
        public void onSearchTextCleared() {
            // Clearing the text forgets the saved search, so the next dialog opens with no
            // results.
            readerSearchListView.clearResults();
            preferencesEditor.remove(SUGGESTED_KEYWORD_PREF_NAME).apply();
            preferencesEditor.remove(FILTERED_KEYWORD_PREF_NAME).apply();
        }

        @Override
        public void onResultClickedAtIndex(int position) {
            // The tapped position indexes adaptersList, which holds exactly the rows bound to the
            // view.
            readerViewController.goToPage(adaptersList.get(position).pageIndex);
            ReaderActivity readerActivity = ((ReaderActivity) getActivity());
            // Opens the reader's own search bar without focusing its text, then reruns the filter
            // text as a paged search over only the pages that had results, before the dialog
            // closes.
            readerActivity.getReaderParentLayout().openReaderSearchViewAnimated(false);
            readerActivity.getReaderSearchViewController().launchPagedSearchForKeywordsInPages(Collections.singletonList(filteredSuggestion), getSearchResultPages());
            ReaderEventsManager.getReaderEventsManager().tagSearchKeyword(filteredSuggestion);
            dismiss();
        }

        // Lists each page that has a result once, in ascending order: rows on pages 4, 2, 4 and 7
        // give [2, 4, 7].
        private List<Integer> getSearchResultPages() {
            Set<Integer> pageIndexes = new LinkedHashSet<>();
            for (ReaderSearchListItemViewAdapter readerSearchListItemViewAdapter : adaptersList) {
                pageIndexes.add(readerSearchListItemViewAdapter.pageIndex);
            }
            List<Integer> pageIndexesAsArrayList = new ArrayList<>(pageIndexes);
            Collections.sort(pageIndexesAsArrayList);
            return pageIndexesAsArrayList;
        }
    };

    public static ReaderSearchListFragment newInstance() {
        return new ReaderSearchListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen style with no frame; getTheme() in onCreateDialog returns the theme set
        // here.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialogTheme);

        readerDataHolder = ReaderDataHolder.getReaderDataHolder();

        selectedSuggestion = "";

        adaptersList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.reader_search_list_layout, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The reader page is the fragment in the reader container, found in the same fragment
        // manager as this dialog.
        readerViewController = (ReaderViewController) getParentFragmentManager().findFragmentById(R.id.reader_fragment_layout);

        // The inflated root is used as the ReaderSearchListView itself, so the layout's root must
        // be of that type.
        readerSearchListView = (ReaderSearchListView) getView();
        readerSearchListView.setReaderSearchListViewCallback(readerSearchListViewCallback);

        userPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        preferencesEditor = userPrefs.edit();

        // The holder must exist before loading, because loadDataFromStorage reads it.
        startListSearchDataHolder();
        loadDataFromStorage();
    }

    private void startListSearchDataHolder() {
        // A holder kept from before recreation is reused with its data. Otherwise the shared
        // instance is attached, which empties its collections unless a worker is still filling
        // them, and loadDataFromStorage then parses the file again.
        listSearchDataHolder = (ListSearchDataHolder) getChildFragmentManager().findFragmentByTag(ListSearchDataHolder.LIST_SEARCH_DATA_HOLDER_TAG);
        if (listSearchDataHolder == null) {
            listSearchDataHolder = ListSearchDataHolder.getListSearchDataHolder();
            getChildFragmentManager().beginTransaction().add(listSearchDataHolder, ListSearchDataHolder.LIST_SEARCH_DATA_HOLDER_TAG).commitAllowingStateLoss();
        }
    }

    private void loadDataFromStorage() {
        // Data already parsed is bound at once. Otherwise the index file is parsed in the
        // background and bound when that finishes, also when a worker is still filling it.
        if (!listSearchDataHolder.hasWorkInProgress() && !listSearchDataHolder.resultsMap.isEmpty()) {
            bindDataToView();
        } else {
            // The index file sits in the issue's root folder.
            String filePath = readerDataHolder.getIssueRootPath()
                    + File.separatorChar + "indexes.idx";
            listSearchDataHolder.loadDataFromStorageAtFilePath(filePath);
        }
    }

    /**
     * Runs once the data is ready, either straight from loadDataFromStorage or from the worker's
     * success action.
     */
    private void bindDataToView() {
        // Keywords feed the autocomplete in the order they were read from the file.
        readerSearchListView.bindAutoCompleteData(listSearchDataHolder.keywords);
        selectedSuggestion = userPrefs.getString(SUGGESTED_KEYWORD_PREF_NAME, "");
        filteredSuggestion = userPrefs.getString(FILTERED_KEYWORD_PREF_NAME, "");
        // A saved search is restored only when a keyword was saved and the user has not typed
        // anything yet, so typed text is never overwritten.
        if (!Utils.isEmptyString(selectedSuggestion) && readerSearchListView.isAutoCompleteTextViewEmpty()) {
            readerSearchListView.setSearchKeyword(filteredSuggestion);
            fillViewWithSearchResultForKeyword(selectedSuggestion, filteredSuggestion);
        }
    }

    /**
     * Builds the rows for one keyword, keeping only lines whose formatted text contains the
     * filter, and binds them to the view.
     */
    private void fillViewWithSearchResultForKeyword(String keyword, String filter) {
        // The list is cleared first, so an unknown keyword leaves it empty and returns before
        // anything is bound.
        if (!adaptersList.isEmpty()) adaptersList.clear();

        // The lookup is exact and case-sensitive, as resultsMap is a TreeMap keyed by the file's
        // keyword strings.
        Map<Integer, List<String>> pageIndexesToContextMap = listSearchDataHolder.resultsMap.get(keyword);
        if (pageIndexesToContextMap == null) {
            return;
        }

        // Each context line becomes one row, so a page with three lines gives three rows for that
        // page.
        for (Map.Entry<Integer, List<String>> entry : pageIndexesToContextMap.entrySet()) {
            int pageIndex = entry.getKey();
            List<String> contexts = entry.getValue();
            for (String context : contexts) {
                ReaderSearchListItemViewAdapter readerSearchListItemViewAdapter = new ReaderSearchListItemViewAdapter();
                readerSearchListItemViewAdapter.thumbFilePath = readerDataHolder.getThumbnailPathAtIndex(pageIndex);
                readerSearchListItemViewAdapter.pageIndex = pageIndex;
                // Contexts hold %s where the keyword goes: "50% of %s players" becomes "50%% of %s
                // players" and then "50% of guitar players" for the keyword "guitar".
                try {
                    // Escape every '%' that is not a "%s" placeholder before formatting
                    String reformedContext = String.format(context.replaceAll("%(?!s)", "%%"), keyword);
                    // Rows whose text lacks the filter, ignoring case, are left out.
                    if (!reformedContext.toLowerCase().contains(filter.toLowerCase())) {
                        continue;
                    }
                    readerSearchListItemViewAdapter.context = styleKeywordInText(filter, reformedContext);
                } catch (Exception exception) {
                    AnalyticsManager.getAnalyticsManagerInstance().reportException(exception);
                    readerSearchListItemViewAdapter.context = new SpannableStringBuilder(context);
                }
                adaptersList.add(readerSearchListItemViewAdapter);
            }
        }

        readerSearchListView.bindSearchResults(adaptersList);
    }

    private SpannableStringBuilder styleKeywordInText(String keyword, String context) {
        // Only the first match is highlighted, in white bold. The caller has already checked that
        // the text contains the filter, so start is never -1. For "solo" in "A Solo by", the span
        // covers 2 to 6.
        int start = context.toLowerCase().indexOf(keyword.toLowerCase());
        int end = start + keyword.length();
        SpannableStringBuilder spannableContext = new SpannableStringBuilder(context);
        spannableContext.setSpan(new ForegroundColorSpan(Color.WHITE), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableContext.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        return spannableContext;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext(), getTheme());

        // The slide animation is set on the dialog window's attributes, which take a style
        // resource.
        WindowManager.LayoutParams windowAttributes = dialog.getWindow().getAttributes();
        windowAttributes.windowAnimations = R.style.DialogAnimationSlide;

        return dialog;
    }

    /**
     * Retained child fragment that owns the parsed keyword list and results map, keeps them across
     * a recreated dialog, and runs at most one worker at a time to fill them.
     */
    public static class ListSearchDataHolder extends Fragment {
        private static final String LIST_SEARCH_DATA_HOLDER_TAG = "list_search_data_holder_fragment";
        /**
         * One static instance shared by every dialog and handed out by getListSearchDataHolder.
         */
        private static ListSearchDataHolder listSearchDataHolder;
        private List<String> keywords;
        /**
         * Maps each keyword to a map from 0-based page index to that page's context lines.
         */
        private Map<String, Map<Integer, List<String>>> resultsMap;
        private ListSearchWorker listSearchWorker;

        /**
         * Every call replaces both collections with new empty ones, even on an existing instance,
         * unless a worker is still filling them: they are then kept, and bound when it finishes.
         */
        public static ListSearchDataHolder getListSearchDataHolder() {
            if (listSearchDataHolder == null) {
                listSearchDataHolder = new ListSearchDataHolder();
            }
            if (!listSearchDataHolder.hasWorkInProgress()) {
                listSearchDataHolder.keywords = new ArrayList<>();
                listSearchDataHolder.resultsMap = new TreeMap<>();
            }
            return listSearchDataHolder;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeps this fragment across configuration changes, so both the data and a running
            // worker survive a recreated dialog.
            setRetainInstance(true);
        }

        /**
         * While a worker is still running, no new worker starts and the running one fills the
         * collections it was given. Otherwise the collections are emptied and parsed again.
         */
        private void loadDataFromStorageAtFilePath(String filePath) {
            if (hasWorkInProgress()) return;

            if (!keywords.isEmpty()) keywords.clear();
            if (!resultsMap.isEmpty()) resultsMap.clear();

            // The data is bound to the dialog holding this holder when parsing ends, if the
            // dialog is still there.
            listSearchWorker = new ListSearchWorker(filePath)
                    .withKeywords(keywords)
                    .withResultsMap(resultsMap)
                    .withActionOnSuccess(() -> {
                        // getParentFragment is read when the action runs, so a holder reattached
                        // to a new dialog binds to that dialog.
                        if (getParentFragment() != null) ((ReaderSearchListFragment) getParentFragment()).bindDataToView();
                    });
            listSearchWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * True from the start of a worker until its data is bound, on the main thread.
         */
        private boolean hasWorkInProgress() {
            return listSearchWorker != null && listSearchWorker.hasWorkInProgress;
        }
    }

    /**
     * Parses the index JSON straight into the keyword list and results map it is handed, which are
     * the holder's own collections, then runs the success action. Each worker is set up through
     * its with calls and executed once.
     */
    private static class ListSearchWorker extends AsyncTask<Void, Void, Void> {
        private final String filePath;
        private List<String> keywords;
        private Map<String, Map<Integer, List<String>>> resultsMap;
        private Runnable executeOnSuccess;
        /**
         * Read by the holder to refuse a second load while this one runs.
         */
        private boolean hasWorkInProgress;

        private ListSearchWorker(String filePath) {
            this.filePath = filePath;
        }

        private ListSearchWorker withKeywords(List<String> keywords) {
            this.keywords = keywords;
            return this;
        }

        private ListSearchWorker withResultsMap(Map<String, Map<Integer, List<String>>> resultsMap) {
            this.resultsMap = resultsMap;
            return this;
        }

        private ListSearchWorker withActionOnSuccess(Runnable executeOnSuccess) {
            this.executeOnSuccess = executeOnSuccess;
            return this;
        }

        @Override
        protected void onPreExecute() {
            // Set on the main thread as the worker starts, so a second load is blocked at once.
            hasWorkInProgress = true;
        }

        /**
         * The file is one JSON object: each key is a keyword, and its value maps page numbers,
         * given as strings, to arrays of context lines.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                String fileContents = GenericFileUtils.readFileFromExternalStorage(filePath);
                JSONObject fileAsJSONObject = new JSONObject(fileContents);
                JSONArray keywordTitles = fileAsJSONObject.names();
                // names() is null for an empty object.
                for (int i = 0; keywordTitles != null && i < keywordTitles.length(); i++) {
                    String currentKeyword = keywordTitles.getString(i);
                    keywords.add(currentKeyword);
                    JSONObject keywordResultsAsJSONObject = fileAsJSONObject.getJSONObject(currentKeyword);
                    JSONArray keywordResultsIndexes = keywordResultsAsJSONObject.names();
                    Map<Integer, List<String>> pageIndexesToContextMap = new ArrayMap<>();
                    // A null names() means the keyword has no pages, so it is kept with an empty
                    // page map.
                    for (int j = 0; keywordResultsIndexes != null && j < keywordResultsIndexes.length(); j++) {
                        // Page "12" in the file is stored under index 11.
                        String pageNumberAsString = keywordResultsIndexes.getString(j);
                        JSONArray pageNumberContexts = keywordResultsAsJSONObject.getJSONArray(pageNumberAsString);
                        List<String> contexts = new ArrayList<>();
                        for (int k = 0; k < pageNumberContexts.length(); k++) {
                            contexts.add(pageNumberContexts.getString(k));
                        }
                        // Page numbers in the index file are 1-based
                        pageIndexesToContextMap.put(Integer.parseInt(pageNumberAsString) - 1, contexts);
                    }
                    resultsMap.put(currentKeyword, pageIndexesToContextMap);
                }

            } catch (JSONException | IOException exception) {
                // A read or parse error is reported and ends parsing. doInBackground still returns
                // normally, so keywords read before the error are kept.
                AnalyticsManager.getAnalyticsManagerInstance().reportException(exception);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // The flag is cleared only after the action, so a load requested during binding is
            // still refused.
            if (executeOnSuccess != null) {
                executeOnSuccess.run();
            }
            hasWorkInProgress = false;
        }
    }
}
