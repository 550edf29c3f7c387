/*
 * Shows, as a full-screen dialog, the pages of one issue where a keyword search matched. The
 * arguments carry the content id, the match text, the filtered keywords and the page indices.
 * onActivityCreated looks up the issue in GenericMagDataHolder, builds a header adapter and one
 * item adapter per page, and fills SearchDetailsLayout. XlCoverDelegate drives the cover and its
 * buttons. The fragment is registered on EventBus from onCreate to onDestroy, so price, unlock,
 * billing and download events can update that delegate. Tapping a page opens the reader at that
 * page when the issue is stored locally; otherwise a dialog asks the user to download it first.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.actions.OnBillingEventAction;
import com.melvarex.actions.ReadIssueAction;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.events.BillingEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.QueryPriceResultEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.TriangleViewBinder;
import com.melvarex.model.Issue;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.search.SearchDetailsHeaderView;
import com.melvarex.views.search.SearchDetailsItemView;
import com.melvarex.views.search.SearchDetailsLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchDetailsFragment extends AppCompatDialogFragment {

    /**
     * Created in onActivityCreated; billing and unlock handlers use it only while the fragment is
     * resumed.
     */
    private OnBillingEventAction onBillingEventAction;

    private SearchDetailsLayout searchDetailsLayout;

    /**
     * Page indices in list order: the item at position i opens pagesList.get(i), and its title
     * shows the index plus one. After onActivityCreated it is never null.
     */
    private ArrayList<Integer> pagesList;

    /**
     * Resolved by content id; it feeds the header, the page thumbnails, the reader launch and the
     * header tap.
     */
    private Issue selectedIssue;

    private ArrayList<String> filteredKeywords;

    /**
     * Built in onCreateView around the layout's cover, layer and button views, so it exists before
     * onActivityCreated and the event handlers use it.
     */
    private XlCoverDelegate xlCoverDelegate;

    /**
     * pagesList is cast to ArrayList, so callers must pass an ArrayList or this throws
     * ClassCastException. The pages key is the same one generateReaderParamsBundle later hands to
     * the reader.
     */
    public static SearchDetailsFragment newInstance(String contentId, String keywordsMatchString, ArrayList<String> filteredKeywords, List<Integer> pagesList) {
        SearchDetailsFragment searchDetailsFragment = new SearchDetailsFragment();
        Bundle args = new Bundle();
        args.putString("contentId", contentId);
        args.putString("keywords", keywordsMatchString);
        args.putStringArrayList("filteredKeywords", filteredKeywords);
        args.putIntegerArrayList("PAGED_SEARCH_LOOKUP_PAGES", (ArrayList<Integer>) pagesList);
        searchDetailsFragment.setArguments(args);
        return searchDetailsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style must be set in onCreate, before the dialog is created, so it takes the full-screen
        // theme without a title.
        setStyle(STYLE_NO_TITLE, R.style.FullScreenDialogTheme);
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the dialog fragment attaches the returned view itself.
        searchDetailsLayout = (SearchDetailsLayout) inflater.inflate(R.layout.search_details_layout, container, false);
        searchDetailsLayout.setSearchDetailsLayoutCallback(searchDetailsLayoutCallback);
        searchDetailsLayout.setSearchDetailHeaderViewCallback(searchDetailHeaderViewCallback);
        xlCoverDelegate = new XlCoverDelegate(searchDetailsLayout.getCoverImageView(),
                searchDetailsLayout.getCoverLayerView(),
                searchDetailsLayout.getPreviewButtonTextView(),
                searchDetailsLayout.getMainActionButtonTextView());

        return searchDetailsLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onBillingEventAction = new OnBillingEventAction(getContext());

        // A missing id falls back to "" and is looked up as is.
        String issueId = getArguments().getString("contentId", "");

        String keywordsMatchString = getArguments().getString("keywords");

        filteredKeywords = getArguments().getStringArrayList("filteredKeywords");

        pagesList = getArguments().getIntegerArrayList("PAGED_SEARCH_LOOKUP_PAGES");
        // A missing page list becomes empty, so the loop adds nothing and the plural subtitle uses
        // a count of 0.
        if (pagesList == null) {
            pagesList = new ArrayList<>();
        }

        selectedIssue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(issueId);

        // Create headerViewAdapter
        SearchDetailsHeaderView.SearchDetailsHeaderViewAdapter headerViewAdapter = generateAdapterForHeaderView();

        // Create data list
        List<SearchDetailsItemView.SearchDetailsItemViewAdapter> dataList = new ArrayList<>();
        for (int pageIndex : pagesList) {
            SearchDetailsItemView.SearchDetailsItemViewAdapter itemViewAdapter = new SearchDetailsItemView.SearchDetailsItemViewAdapter();
            itemViewAdapter.coverUrl = Utils.getSmallThumbUrlForIssueAtPageIndex(selectedIssue, pageIndex);
            // Index 0 is shown as page 1: pageIndex + 1 is formatted into the page_number string.
            itemViewAdapter.title = String.format(Locale.getDefault(), getString(R.string.page_number), pageIndex + 1);
            dataList.add(itemViewAdapter);
        }

        // pagesList.size() picks the plural form and is also the first format argument, followed
        // by the match text; for example, three pages give the plural form filled with 3 and the
        // keywords.
        String adapterSubtitle = getResources().getQuantityString(R.plurals.pages_found_for_keywords, pagesList.size(), pagesList.size(), keywordsMatchString);

        searchDetailsLayout.fillViewWithData(headerViewAdapter, adapterSubtitle, dataList);

        // Reader params are set before configureViewWithData, so actions started from the cover
        // carry the search keywords and pages.
        xlCoverDelegate.setReaderParams(generateReaderParamsBundle());
        xlCoverDelegate.configureViewWithData(selectedIssue);
    }

    /**
     * Copies the issue's cover URLs, timestamp and name into the header, plus a triangle adapter
     * built from the same issue.
     */
    private SearchDetailsHeaderView.SearchDetailsHeaderViewAdapter generateAdapterForHeaderView() {
        SearchDetailsHeaderView.SearchDetailsHeaderViewAdapter headerViewAdapter = new SearchDetailsHeaderView.SearchDetailsHeaderViewAdapter();

        headerViewAdapter.coverUrl = selectedIssue.coverURL;
        headerViewAdapter.coverSpareUrl = selectedIssue.coverSpareURL;
        headerViewAdapter.coverTimestamp = selectedIssue.coverTimestamp;
        headerViewAdapter.coverName = selectedIssue.issueName;
        headerViewAdapter.triangleViewAdapter = new TriangleViewBinder().getTriangleViewAdapterForIssue(selectedIssue);

        return headerViewAdapter;
    }

    private final SearchDetailsLayout.SearchDetailsLayoutCallback searchDetailsLayoutCallback = new SearchDetailsLayout.SearchDetailsLayoutCallback() {
        @Override
        public void onBackButtonPressed() {
            dismiss();
        }

        @Override
        public void onItemClickedAtIndex(int index) {
            // index is the tapped list position, mapped through pagesList to the page the reader
            // opens at via START_PAGE.
            LocalStorageManager localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
            if (localStorageManager.isIssueOnStorage(selectedIssue)) {
                Bundle params = generateReaderParamsBundle();
                params.putInt("START_PAGE", pagesList.get(index));

                ReadIssueAction readIssueAction = new ReadIssueAction(getContext());
                readIssueAction.execute(selectedIssue, params);
            } else {
                // The issue is not stored locally, so a one-button dialog asks the user to
                // download it first.
                MaterialDialog materialDialog = new MaterialDialog.MaterialDialogBuilder(getContext())
                        .withTitle(getString(R.string.app_name))
                        .withMessage(getString(R.string.download_issue_to_read_it))
                        .setPositiveButton(R.string.ok)
                        .build();
                materialDialog.showDialog();
            }
        }
    };

    /**
     * Tapping the header performs an OPEN_ISSUE_VIEW action for this issue's content id.
     */
    private final SearchDetailsHeaderView.SearchDetailHeaderViewCallback searchDetailHeaderViewCallback = () -> {
        UIAction action = new UIAction(UIAction.UIActionType.OPEN_ISSUE_VIEW);
        action.addParameter("contentId", selectedIssue.contentId);
        UIActionManager.performUIAction(getContext(), action);
    };

    /*****Fragment loading management*****/
    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction fragmentTransaction;
        // commitAllowingStateLoss lets the dialog be added even after the host saved its state; an
        // IllegalStateException raised here is reported to analytics instead of crashing the
        // caller.
        try {
            fragmentTransaction = manager.beginTransaction();
            fragmentTransaction.add(this, tag);
            fragmentTransaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }
    }

    private Bundle generateReaderParamsBundle() {
        // A new Bundle per call, so onItemClickedAtIndex can add START_PAGE without touching the
        // bundle given to the delegate.
        Bundle params = new Bundle();
        params.putStringArrayList("PAGED_SEARCH_KEYWORDS", filteredKeywords);
        params.putIntegerArrayList("PAGED_SEARCH_LOOKUP_PAGES", pagesList);
        return params;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQueryPriceResultEventReceived(QueryPriceResultEvent event) {
        // The button title is refreshed only when the event reports new price data.
        if (event.areNewDataAvailable()) {
          xlCoverDelegate.refreshMainButtonTitle();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(UnlockContentEvent event) {
        // The progress message is dismissed only while resumed, but the buttons are always
        // reconfigured so the unlocked state shows.
        if (isResumed()) {
            onBillingEventAction.dismissProgressMessageIfAny();
        }
        xlCoverDelegate.configureButtons();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBillingEventReceived(BillingEvent event) {
        // Billing events that arrive while not resumed are dropped.
        if (isResumed()) {
            onBillingEventAction.handleBillingEvent(event, getView());
        }
    }

    /**
     * BACKGROUND mode means EventBus never calls this on the main thread, so handleDownloadEvent
     * runs off the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onIssueDownloadEventReceived(IssueDownloadEvent event) {
        xlCoverDelegate.handleDownloadEvent(event);
    }

    @Override
    public void onDestroy() {
        // Unregistered here to pair with the registration in onCreate, so events stop reaching a
        // destroyed fragment.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
