package com.melvarex.controllers;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.CorporateData;
import com.melvarex.model.GenericConst;
import com.melvarex.model.Issue;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.WebserviceProxy;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.search.ContentSearchView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The kiosk search: the user types keywords, the kiosk web service returns the issues whose pages
 * hold them, page after page as the results grid is scrolled, and a tap on a result opens
 * {@link SearchDetailsFragment} with the matching pages of that issue. The options button opens
 * {@link SearchOptionsPopup} (sort order and search mode).
 * <p>
 * Shown by the search tab ({@link MCSearchParentFragment}), by the rvfSearch / mciSearch actions
 * (in a FullscreenFragment) and by {@link SearchActivity}.
 *
 * <h3>Kiosk call</h3>
 * POST {@code <server>searchIssues} with {@code keywords}, {@code sortBy} ("pertinence" or
 * "date"), {@code searchMode} ("AND", "OR" or "EQUAL"), {@code offset} (the number of results
 * already shown) and, when a corporate account is signed in, {@code login} and
 * {@code kioskUserToken}. The answer:
 * <pre>
 * { "totalCount": int (results of the whole search),
 *   "filteredKeywords": ["keyword", ...] (the keywords the search used, for the reader's highlights),
 *   "issues": [ {Issue JSON, plus "pages": [0-based page index, ...]}, ... ] (the next page of results) }
 * </pre>
 */
public class MCSearchFragment extends Fragment {

    private static final String SEARCH_URL = GenericConst.FETCH_APPLICATION_DATA_URL
            .replace("fetchApplicationData", "searchIssues");

    private static final String TOTAL_COUNT = "totalCount";
    private static final String PAGES = "pages";

    /**
     * Values sent for each option value; the order is the one of the popup's choices
     * (search_sort_by_choices, search_mode_choices).
     */
    private static final String[] SORT_BY_VALUES = {GenericConst.SORT_BY_PERTINENCE, GenericConst.SORT_BY_DATE};
    private static final String[] SEARCH_MODE_VALUES = {GenericConst.SEARCH_MODE_AND, GenericConst.SEARCH_MODE_OR, GenericConst.SEARCH_MODE_EQUAL};

    private static final int SORT_BY_OPTION = 0;
    private static final int SEARCH_MODE_OPTION = 1;

    private GenericMagDataHolder genericMagDataHolder;

    private EditText searchEditText;
    private ContentSearchView contentSearchView;

    /**
     * One value per option: the index of the sort order and of the search mode.
     */
    private int[] searchOptions = {0, 0};

    /**
     * The keywords of the search shown, as typed.
     */
    private String keywords;
    private ArrayList<String> filteredKeywords;
    private int totalCount;

    /**
     * The results shown, in grid order: the issues and, at the same index, their matching pages.
     */
    private final List<Issue> resultIssueList = new ArrayList<>();
    private final List<ArrayList<Integer>> resultPagesList = new ArrayList<>();
    private final List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList = new ArrayList<>();

    /**
     * The callback of the request in progress, held here because the proxy holds it weakly. A new
     * search replaces it, so the answer of an older search is ignored.
     */
    private SearchResponseCallback searchResponseCallback;

    // MARK: - Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);

        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        filteredKeywords = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mc_search_layout, container, false);

        searchEditText = view.findViewById(R.id.search_edit_text);
        searchEditText.setOnEditorActionListener(onEditorActionListener);
        view.findViewById(R.id.search_button).setOnClickListener(v -> startSearch());
        view.findViewById(R.id.search_options_button).setOnClickListener(v -> showSearchOptions());

        contentSearchView = view.findViewById(R.id.content_search_view);
        contentSearchView.setContentSearchViewCallback(contentSearchViewCallback);

        return view;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    // MARK: - Search

    /**
     * Starts a new search with the typed keywords and the current options; empty keywords only
     * show the invitation to type some.
     */
    private void startSearch() {
        String typedKeywords = searchEditText.getText().toString().trim();

        hideKeyboard();

        // The previous results go, and an answer still expected for them is ignored.
        searchResponseCallback = null;
        resultIssueList.clear();
        resultPagesList.clear();
        issueCoverViewAdaptersList.clear();
        contentSearchView.setMoreResultsLoaderShown(false);
        contentSearchView.setViewAdapterList(issueCoverViewAdaptersList);

        if (TextUtils.isEmpty(typedKeywords)) {
            keywords = null;
            showMessage(getString(R.string.search_type_keywords));
            return;
        }

        keywords = typedKeywords;
        totalCount = 0;
        contentSearchView.setRecyclerViewVisible(false);
        contentSearchView.setProgressBarVisibility(true);

        fetchResults();
    }

    /**
     * Asks the kiosk for the results that follow the ones shown.
     */
    private void fetchResults() {
        Map<String, String> parameters = new HashMap<>();
        parameters.put(GenericConst.KEYWORDS, keywords);
        parameters.put(GenericConst.SORT_BY, SORT_BY_VALUES[searchOptions[SORT_BY_OPTION]]);
        parameters.put(GenericConst.SEARCH_MODE, SEARCH_MODE_VALUES[searchOptions[SEARCH_MODE_OPTION]]);
        parameters.put(GenericConst.OFFSET, String.valueOf(resultIssueList.size()));

        // A signed-in corporate account searches its own catalog, as every catalog call does.
        CorporateData.CorporateAccount corporateAccount = SecureDataHandler.getSecureDataHandler().getCorporateData().getSignedInCorporateAccount();
        if (corporateAccount.isAccountSignedIn()) {
            parameters.put(GenericConst.LOGIN, corporateAccount.getCorporateLogin());
            if (!TextUtils.isEmpty(corporateAccount.getKioskUserToken())) {
                parameters.put(GenericConst.KIOSK_USER_TOKEN, corporateAccount.getKioskUserToken());
            }
        }

        searchResponseCallback = new SearchResponseCallback();
        new WebserviceProxy.WebserviceProxyBuilder(getContext(), SEARCH_URL)
                .withParameters(parameters)
                .responseCallback(searchResponseCallback)
                .build()
                .callWebservice();
    }

    /**
     * Appends a page of results to the grid.
     */
    private void handleSearchResults(JSONObject jsonObject) throws JSONException {
        totalCount = jsonObject.optInt(TOTAL_COUNT);

        JSONArray filteredKeywordsArray = jsonObject.optJSONArray(GenericConst.FILTERED_KEYWORDS);
        if (filteredKeywordsArray != null) {
            filteredKeywords = new ArrayList<>();
            for (int i = 0; i < filteredKeywordsArray.length(); i++) {
                filteredKeywords.add(filteredKeywordsArray.getString(i));
            }
        }

        JSONArray issuesArray = jsonObject.optJSONArray(GenericConst.ISSUES);
        if (issuesArray != null) {
            for (int i = 0; i < issuesArray.length(); i++) {
                JSONObject issueJSON = issuesArray.getJSONObject(i);

                Issue resultIssue = new Issue();
                resultIssue.fillObjectFromJSON(issueJSON);

                // The details screen and the cover actions look the issue up by its content id, so
                // an issue not loaded yet joins the loaded ones.
                Issue issue = genericMagDataHolder.getIssueByContentId(resultIssue.contentId);
                if (issue.isNil()) {
                    genericMagDataHolder.addIssue(resultIssue);
                    issue = resultIssue;
                }

                ArrayList<Integer> pages = new ArrayList<>();
                JSONArray pagesArray = issueJSON.optJSONArray(PAGES);
                if (pagesArray != null) {
                    for (int page = 0; page < pagesArray.length(); page++) {
                        pages.add(pagesArray.getInt(page));
                    }
                }

                resultIssueList.add(issue);
                resultPagesList.add(pages);
                issueCoverViewAdaptersList.add(new IssueBinderVisitor(issue).getFullAdapterForCoverThumb());
            }
        }

        // A page that brings nothing ends the paging, whatever the count said.
        if (issuesArray == null || issuesArray.length() == 0) {
            totalCount = resultIssueList.size();
        }

        contentSearchView.setMoreResultsLoaderShown(false);
        contentSearchView.setProgressBarVisibility(false);

        if (resultIssueList.isEmpty()) {
            showMessage(getString(R.string.search_no_result));
            return;
        }

        contentSearchView.setHeaderText(getResources().getQuantityString(R.plurals.search_results_count, totalCount, totalCount, keywords));
        contentSearchView.setViewAdapterList(issueCoverViewAdaptersList);
        contentSearchView.setSearchMessageVisibility(false);
        contentSearchView.setRecyclerViewVisible(true);
    }

    /**
     * A failed first page replaces the grid with the message; a failed next page only removes the
     * loader row, and scrolling down again retries it.
     */
    private void handleSearchFailure(String message) {
        contentSearchView.setMoreResultsLoaderShown(false);
        contentSearchView.setProgressBarVisibility(false);

        if (resultIssueList.isEmpty()) {
            showMessage(message);
        } else {
            contentSearchView.setSearchMessageVisibility(false);
        }
    }

    private void showMessage(String message) {
        contentSearchView.setProgressBarVisibility(false);
        contentSearchView.setRecyclerViewVisible(false);
        contentSearchView.setSearchMessage(message);
        contentSearchView.setSearchMessageVisibility(true);
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) searchEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
        searchEditText.clearFocus();
    }

    private void showSearchOptions() {
        SearchOptionsPopup searchOptionsPopup = SearchOptionsPopup.newInstance(searchOptions);
        searchOptionsPopup.setSearchOptionsPopupCallback(searchOptionsPopupCallback);
        searchOptionsPopup.show(getChildFragmentManager(), GenericConst.SEARCH_OPTIONS_FRAGMENT_TAG);
    }

    private int getResultIndexByContentId(String contentId) {
        for (int index = 0; index < resultIssueList.size(); index++) {
            if (TextUtils.equals(resultIssueList.get(index).contentId, contentId)) {
                return index;
            }
        }
        return -1;
    }

    // MARK: - Events

    /**
     * Keeps the download state of the result covers up to date.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onIssueDownloadEventReceived(IssueDownloadEvent event) {
        int resultIndex = getResultIndexByContentId(event.getIssueContentId());
        if (contentSearchView == null || resultIndex < 0) {
            // issue is not displayed on screen at the moment
            return;
        }

        IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter = new IssueBinderVisitor(resultIssueList.get(resultIndex)).getFullAdapterForCoverThumb();
        // Kept here too, since the next page of results refills the grid from this list.
        issueCoverViewAdaptersList.set(resultIndex, issueCoverViewAdapter);
        contentSearchView.updateViewAdapterAtIndex(issueCoverViewAdapter, resultIndex);

        IssueCoverView coverViewAtIndex = contentSearchView.getItemViewAtIndex(resultIndex);
        if (coverViewAtIndex == null) {
            // this cover is not visible
            contentSearchView.refreshCoverAtIndex(resultIndex);
            return;
        }

        new DownloadEventVisitor(event).visit(coverViewAtIndex);
    }

    // MARK: - Callbacks

    private final TextView.OnEditorActionListener onEditorActionListener = (textView, actionId, keyEvent) -> {
        if (actionId == EditorInfo.IME_ACTION_SEARCH
                || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
            startSearch();
            return true;
        }
        return false;
    };

    private final ContentSearchView.ContentSearchViewCallback contentSearchViewCallback = new ContentSearchView.ContentSearchViewCallback() {
        @Override
        public void onSearchResultClickedAtIndex(int index) {
            // A tap on the loader row gives the result count.
            if (index >= resultIssueList.size()) {
                return;
            }

            SearchDetailsFragment searchDetailsFragment = SearchDetailsFragment.newInstance(
                    resultIssueList.get(index).contentId,
                    keywords,
                    filteredKeywords,
                    resultPagesList.get(index));
            searchDetailsFragment.show(getChildFragmentManager(), GenericConst.SEARCH_DETAIL_FRAGMENT_TAG);
        }

        @Override
        public void onScrollBottomReached() {
            // Only while a search is shown, nothing is being fetched and results remain.
            if (keywords == null || searchResponseCallback != null || resultIssueList.size() >= totalCount) {
                return;
            }

            contentSearchView.setMoreResultsLoaderShown(true);
            fetchResults();
        }
    };

    private final SearchOptionsPopup.SearchOptionsPopupCallback searchOptionsPopupCallback = selectedSearchOptions -> {
        searchOptions = selectedSearchOptions;

        // The search shown is run again with the new options.
        if (keywords != null) {
            startSearch();
        }
    };

    /**
     * The answer of one request; it is dropped when another request has replaced it.
     */
    private class SearchResponseCallback implements WebserviceProxy.WebserviceProxyCallback {

        private boolean isCurrentRequest() {
            return searchResponseCallback == this && contentSearchView != null && isAdded();
        }

        @Override
        public void onJSONObjectReturned(int requestCode, boolean fromCache, JSONObject jsonObject) {
            if (!isCurrentRequest()) {
                return;
            }
            searchResponseCallback = null;

            try {
                handleSearchResults(jsonObject);
            } catch (JSONException e) {
                handleSearchFailure(getString(R.string.search_failed));
            }
        }

        @Override
        public void onServiceError(int requestCode, JSONObject jsonObject) {
            if (!isCurrentRequest()) {
                return;
            }
            searchResponseCallback = null;

            String errorMessage = jsonObject.optString(GenericConst.ERROR_MESSAGE);
            handleSearchFailure(TextUtils.isEmpty(errorMessage) ? getString(R.string.search_failed) : errorMessage);
        }

        @Override
        public void onNetworkError(int requestCode, int responseCode) {
            if (!isCurrentRequest()) {
                return;
            }
            searchResponseCallback = null;

            handleSearchFailure(getString(responseCode == WebserviceProxy.NETWORK_ERROR ? R.string.error_no_network : R.string.search_failed));
        }
    }
}
