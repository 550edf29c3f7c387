/*
 * Shows the details screen for one magazine issue, picked by a contentId taken from the launch
 * intent or from saved state. onCreate resolves the shared singletons and the issue, builds the
 * XlCoverDelegate and starts the cover download. onStart then builds a fresh
 * IssueDetailsViewAdapter holding the cover data, the feature flags and up to three horizontal
 * thumbnail lists (extracts, supplements, suggestions), and hands it to the layout. Event bus
 * subscriptions, registered in onCreate and removed in onDestroy, refresh the cover buttons,
 * billing messages and per-thumbnail download state. The fields extractList and suggestedIssueList
 * keep the same order as the thumbnails shown, so the click callback and event handlers can map a
 * thumbnail position straight to a list entry.
 */
package com.melvarex.controllers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;

import com.melvarex.actions.DownloadIssueAction;
import com.melvarex.actions.OnBillingEventAction;
import com.melvarex.actions.ReadIssueAction;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.events.BillingEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.QueryPriceResultEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.ImageFetcher;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.cover.IssueDetailsContentView;
import com.melvarex.views.cover.IssueDetailsLayout;
import com.melvarex.views.widget.HorizontalCoverListWidget;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IssueDetailsActivity extends AppCompatActivity {

    /**
     * Each list view gets one of these tags in its configure method, and the shared click callback
     * compares the tag it receives to decide which list was tapped.
     */
    private static final String EXTRACTS_TAG_NAME = "extract_tag";
    private static final String SUPPLEMENT_TAG_NAME = "supplement_tag";
    private static final String SUGGESTION_TAG_NAME = "suggestion_tag";

    private IssueDetailsLayout issueDetailsLayout;

    /**
     * Stored in onSaveInstanceState under "contentId", so a recreated activity reloads the same
     * issue.
     */
    private String selectedContentId;

    private GenericMagDataHolder genericMagDataHolder;
    private SecureDataHandler secureDataHandler;
    private DownloadManager downloadManager;
    private WorkerFragment workerFragment;
    private LocalStorageManager localStorageManager;
    private OnBillingEventAction onBillingEventAction;

    /**
     * Resolved once in onCreate from selectedContentId; the callbacks, analytics and event
     * handlers all read it without looking it up again.
     */
    private Issue issue;
    private IssueRubric associatedRubric;
    /**
     * Filled by configureSuggestionList in the same order as the suggestion thumbnails, so a
     * thumbnail index is also an index into this list.
     */
    private List<Issue> suggestedIssueList;
    /**
     * Rebuilt alongside the extract thumbnails, one entry per page, and serialized to JSON when an
     * extract is tapped.
     */
    private ArrayList<ExtractsSlideshowFragment.IssueExtract> extractList;

    /**
     * Created in downloadIssueCover; sharing attaches its file only once the image is on disk.
     */
    private ImageFetcher imageFetcher;
    private XlCoverDelegate xlCoverDelegate;

    private final IssueDetailsLayout.IssueDetailsLayoutCallback issueDetailsLayoutCallback = new IssueDetailsLayout.IssueDetailsLayoutCallback() {
        @Override
        public void onBackButtonPressed() {
            IssueDetailsActivity.this.finish();
        }

        @Override
        public void onShareButtonPressed() {
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("*/*");

            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_edition_title, getString(R.string.app_name)));
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_edition_message, issue.issueName, getString(R.string.app_name), AppParameters.SHARE_APP_URL));

            // The cover file is shared through the FileProvider authority "<package>.provider"
            // only when already downloaded; otherwise the share carries subject and text alone.
            if (imageFetcher.isImageDownloaded())
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(),
                        getPackageName() + ".provider", new File(imageFetcher.getImageFilePath())));
            startActivity(Intent.createChooser(shareIntent, getString(R.string.select_app_to_share)));
            sendAnalyticTag("\u00e9dition_partag\u00e9e");
        }

        @Override
        public void onTableOfContentsButtonPressed() {
            // The table of contents is wrapped in a FullscreenFragment dialog titled with the
            // contents string.
            TableOfContentsFragment tableOfContentsFragment = TableOfContentsFragment.newInstance(issue.contentId);

            FullscreenFragment fullscreenFragment = new FullscreenFragment();
            fullscreenFragment.setChildFragment(tableOfContentsFragment, getString(R.string.contents));
            fullscreenFragment.show(getSupportFragmentManager(), "table_of_contents");
        }
    };

    // Pause/resume controls for supplement downloads.
    private final CoverLayerView.CoverLayerViewCallback supplementsLayerViewCallback =
            new CoverLayerView.CoverLayerViewCallback() {
                @Override
                public void onStopDownloadButtonClicked() {
                    // Guarded so that a stop request while nothing is downloading is ignored.
                    if (downloadManager.isDownloadRunning())
                        downloadManager.stopDownload();
                }

                @Override
                public void onRestartDownloadButtonClicked() {
                    // Resumes whatever issue the download manager reports as current, which is not
                    // necessarily the supplement whose cover was tapped.
                    if (!downloadManager.isDownloadRunning())
                        downloadManager.continueDownloadForIssue(downloadManager.getCurrentlyDownloadingIssue());
                }
            };

    /**
     * One callback serves all three lists; the tag set on each list view selects the branch, and
     * an unknown tag does nothing.
     */
    private final HorizontalCoverListWidget.HorizontalCoverListCallback horizontalCoverListCallback = new HorizontalCoverListWidget.HorizontalCoverListCallback() {
        @Override
        public void onItemClickedAtIndex(String tag, int index) {
            if (TextUtils.equals(EXTRACTS_TAG_NAME, tag)) {
                // The whole extract list goes to the slideshow as JSON strings, plus the tapped
                // position, so it can open on that page and still swipe through the others.
                Bundle args = new Bundle();
                ArrayList<String> jsonList = new ArrayList<>();
                for (ExtractsSlideshowFragment.IssueExtract extract : extractList) {
                    jsonList.add(extract.parseToJSON().toString());
                }
                args.putStringArrayList("extracts_list", jsonList);
                args.putInt("extract_position", index);

                ExtractsSlideshowFragment fragment = new ExtractsSlideshowFragment();
                fragment.setArguments(args);
                fragment.show(getSupportFragmentManager(), "extracts_fragment");
            } else if (TextUtils.equals(SUPPLEMENT_TAG_NAME, tag)) {
                // Supplements can be opened only when the parent issue is owned.
                if (secureDataHandler.isIssueOwned(issue)) {
                    // An index past the end of the supplement list returns without doing anything.
                    if (index >= issue.getSupplementsList().size()) {
                        return;
                    }

                    Issue supplement = issue.getSupplementsList().get(index);

                    // A supplement already in local storage is opened for reading; otherwise it is
                    // marked for a full download (PartToDownload.ALL) before the download action
                    // starts.
                    if (localStorageManager.isIssueOnStorage(supplement)) {
                        new ReadIssueAction(IssueDetailsActivity.this).execute(supplement);
                    } else {
                        supplement.addPartToBeDownloaded(Issue.PartToDownload.ALL);
                        DownloadIssueAction.execute(IssueDetailsActivity.this, supplement);
                    }
                } else {
                    // Issue not bought yet, propose purchase.
                    MaterialDialog.MaterialDialogBuilder builder = new MaterialDialog.MaterialDialogBuilder(IssueDetailsActivity.this)
                            .withTitle(getString(R.string.app_name))
                            .withMessage(getString(R.string.buy_issue_to_access_supplement));

                    // The purchase uses the parent issue's contentId, productId and item type,
                    // because access to supplements follows from owning that issue.
                    builder.setPositiveButton(R.string.purchase, () -> workerFragment.purchaseItem(issue.contentId, issue.productId, issue.purchaseItemType));

                    MaterialDialog dialog = builder.build();
                    dialog.showDialog();
                }
            } else if (TextUtils.equals(SUGGESTION_TAG_NAME, tag)) {
                UIAction openIssueAction = new UIAction(UIAction.UIActionType.OPEN_ISSUE_VIEW);
                // The index refers to suggestedIssueList, which matches the thumbnail order built
                // in configureSuggestionList.
                openIssueAction.addParameter("contentId", suggestedIssueList.get(index).contentId);
                UIActionManager.performUIAction(IssueDetailsActivity.this, openIssueAction);
            }
        }

        @Override
        public void onPlusButtonClicked(String tag) {
            // Not implemented yet
        }
    };

    /**
     * True only while the activity is in the foreground; billing events use it so that dialogs and
     * progress messages are handled only on a visible screen.
     */
    private boolean isActivityResumed() {
        return this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen layout
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        setContentView(R.layout.issue_details_activity);
        issueDetailsLayout = findViewById(R.id.issue_details_layout);
        issueDetailsLayout.setIssueDetailsLayoutCallback(issueDetailsLayoutCallback);

        // Paired with the unregister call in onDestroy.
        EventBus.getDefault().register(this);

        // A fresh launch reads the intent extra; a recreated activity reads the value saved by
        // onSaveInstanceState.
        if (savedInstanceState == null) {
            selectedContentId = getIntent().getStringExtra("contentId");
        } else {
            selectedContentId = savedInstanceState.getString("contentId");
        }

        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
        downloadManager = DownloadManager.getDownloadManager();
        workerFragment = WorkerFragment.getWorkerFragment();
        localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
        onBillingEventAction = new OnBillingEventAction(IssueDetailsActivity.this);

        issue = genericMagDataHolder.getIssueByContentId(selectedContentId);
        suggestedIssueList = new ArrayList<>();
        extractList = new ArrayList<>();

        // The delegate drives the large cover image, its overlay layer, the preview button and the
        // main action button; it must exist before onStart calls configureCover and before any
        // event handler uses it.
        xlCoverDelegate = new XlCoverDelegate(issueDetailsLayout.getCoverImageView(),
                issueDetailsLayout.getCoverLayerView(), issueDetailsLayout.getPreviewButtonTextView(),
                issueDetailsLayout.getMainActionButtonTextView());

        // Also creates imageFetcher, which the share button relies on.
        downloadIssueCover();

        sendAnalyticTag("fiche_\u00e9dition_ouverte");
        AnalyticsManager.getAnalyticsManagerInstance().sendOneNextTag();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A new adapter on every onStart, so content reflects current ownership and storage state
        // each time the screen becomes visible.
        IssueDetailsContentView.IssueDetailsViewAdapter adapter = new IssueDetailsContentView.IssueDetailsViewAdapter();

        configureCover(issue, adapter);

        adapter.tableOfContentsAvailable = issue.hasTableOfContents;
        adapter.enrichmentAvailable = issue.hasEnrichment;
        adapter.reflowAvailable = issue.hasReflow;

        // Kept in a field because onIssueDownloadEventReceived uses it to find suggestion
        // positions.
        associatedRubric = genericMagDataHolder.getRubricForContentId(issue.contentId);

        if (!issue.getExtractPagesList().isEmpty()) {
            adapter.extractListAvailable = true;
            configureExtractsList(adapter);
        }

        if (!issue.getSupplementsList().isEmpty()) {
            adapter.supplementListAvailable = true;
            configureSupplementList(adapter);
        }

        // More than one issue is needed because the current issue is filtered out of suggestions;
        // a rubric holding only this issue would give an empty list.
        if (associatedRubric.getIssueCount() > 1) {
            adapter.suggestionsListAvailable = true;
            configureSuggestionList(adapter, associatedRubric);
        }

        // The layout is filled only after every optional section has been set on the adapter.
        issueDetailsLayout.fillViewWithData(adapter);
    }

    /**
     * Every tag carries the issue's publisher code and contentId, so each event can be tied to one
     * issue.
     */
    private void sendAnalyticTag(String tag) {
        AnalyticTag analyticTag = AnalyticTag.newInstance(tag);
        analyticTag.addParameter("code", issue.idForPublisher);
        analyticTag.addParameter("contentId", issue.contentId);
        AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTag);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key matches the one read back in onCreate.
        outState.putString("contentId", selectedContentId);
    }

    private void configureCover(Issue issue, IssueDetailsContentView.IssueDetailsViewAdapter adapter) {
        // The layout gets the standard, HD and spare HD cover URLs plus the timestamp.
        issueDetailsLayout.loadCover(issue.coverURL, issue.coverHDURL, issue.coverHDSpareURL, issue.coverTimestamp);
        adapter.title = issue.issueName;
        adapter.date = Utils.formatDateString(issue.publicationDate);
        // The delegate configures the large cover from the same issue.
        xlCoverDelegate.configureViewWithData(issue);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQueryPriceResultEventReceived(QueryPriceResultEvent queryPriceResultEvent) {
        // The main button title is refreshed only when the price query brought new data.
        if (queryPriceResultEvent.areNewDataAvailable()) {
            xlCoverDelegate.refreshMainButtonTitle();
        }
    }

    /**
     * MAIN_ORDERED always queues delivery on the main thread, even when posted from it. The
     * progress message is dismissed only while resumed, but the buttons and both thumbnail lists
     * are rebuilt in any case, since unlocking changes how covers are shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onUnlockContentEventReceived(UnlockContentEvent unlockContentEvent) {
        if (isActivityResumed()) {
            onBillingEventAction.dismissProgressMessageIfAny();
        }

        xlCoverDelegate.configureButtons();

        handleUnlockContentEvent(issueDetailsLayout.getSupplementsHorizontalListView(), issue.getSupplementsList());
        handleUnlockContentEvent(issueDetailsLayout.getSuggestionsHorizontalListView(), suggestedIssueList);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBillingEventReceived(BillingEvent billingEvent) {
        if (isActivityResumed()) {
            onBillingEventAction.handleBillingEvent(billingEvent, issueDetailsLayout);
        }
    }

    /**
     * Replaces each existing cover adapter in the widget with one rebuilt from the issue at the
     * same position. It relies on issueList positions lining up with the widget's adapter list,
     * and does nothing when the widget was never given an adapter.
     */
    public void handleUnlockContentEvent(HorizontalCoverListWidget horizontalCoverListWidget, List<Issue> issueList) {
        HorizontalCoverListWidget.HorizontalCoverListAdapter adapter = horizontalCoverListWidget.getHorizontalCoverListAdapter();

        if (adapter == null) {
            return;
        }

        List<IssueCoverView.IssueCoverViewAdapter> adapterList = adapter.getCoverViewAdaptersList();

        for (int i = 0; i < adapterList.size(); i++) {
            IssueBinderVisitor binderVisitor = new IssueBinderVisitor(issueList.get(i));
            IssueCoverView.IssueCoverViewAdapter coverViewAdapter = binderVisitor.getFullAdapterForCoverThumb();
            // Supplement covers keep their pause/resume controls.
            if (horizontalCoverListWidget == issueDetailsLayout.getSupplementsHorizontalListView())
                coverViewAdapter.coverLayerViewAdapter.coverLayerViewCallback = supplementsLayerViewCallback;
            adapter.getCoverViewAdaptersList().set(i, coverViewAdapter);
        }

        // The widget is refilled once, after every position has been replaced.
        horizontalCoverListWidget.fillViewWithData(adapter);
    }

    /**
     * Extract pages are 1-based, while the thumbnail URL helpers take 0-based indexes: page 5
     * gives index 4 for the URLs and the title "5" through the page_number format.
     */
    private void configureExtractsList(IssueDetailsContentView.IssueDetailsViewAdapter adapter) {
        issueDetailsLayout.getExtractsHorizontalListView().setHorizontalCoverListCallback(horizontalCoverListCallback);
        issueDetailsLayout.getExtractsHorizontalListView().setTag(R.string.view_tag_key, EXTRACTS_TAG_NAME);

        adapter.extractsHorizontalCoverListAdapter = new HorizontalCoverListWidget.HorizontalCoverListAdapter();

        // onStart runs each time the screen becomes visible; without this clear, extracts would
        // pile up as duplicates and drift out of line with the thumbnails.
        if (!extractList.isEmpty()) {
            extractList.clear();
        }

        for (Integer page : issue.getExtractPagesList()) {
            String hdUrl = Utils.getHDThumbUrlForIssueAtPageIndex(issue, page - 1);
            String thumbUrl = Utils.getSmallThumbUrlForIssueAtPageIndex(issue, page - 1);
            String title = String.format(Locale.getDefault(), getString(R.string.page_number), page);
            ExtractsSlideshowFragment.IssueExtract extract = new ExtractsSlideshowFragment.IssueExtract(hdUrl, thumbUrl, title);
            extractList.add(extract);

            IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter = new IssueCoverView.IssueCoverViewAdapter();
            issueCoverViewAdapter.coverURL = thumbUrl;
            issueCoverViewAdapter.title = title;

            adapter.extractsHorizontalCoverListAdapter.addCoverViewAdapter(issueCoverViewAdapter);
        }
    }

    private void configureSupplementList(IssueDetailsContentView.IssueDetailsViewAdapter adapter) {
        issueDetailsLayout.getSupplementsHorizontalListView().setHorizontalCoverListCallback(horizontalCoverListCallback);
        issueDetailsLayout.getSupplementsHorizontalListView().setTag(R.string.view_tag_key, SUPPLEMENT_TAG_NAME);

        adapter.supplementsHorizontalCoverListAdapter = new HorizontalCoverListWidget.HorizontalCoverListAdapter();

        // Both strings are picked by the supplement count as the plural quantity, and the
        // description also formats that count, so three supplements get the plural form showing 3.
        adapter.supplementsHorizontalCoverListAdapter.title = getResources().getQuantityString(R.plurals.associated_supplements, issue.getSupplementsList().size());
        adapter.supplementsHorizontalCoverListAdapter.description = String.format(Locale.getDefault(), getResources().getQuantityString(R.plurals.discover_supplements, issue.getSupplementsList().size()), issue.getSupplementsList().size());

        for (Issue supplement : issue.getSupplementsList()) {
            IssueBinderVisitor binderVisitor = new IssueBinderVisitor(supplement);
            IssueCoverView.IssueCoverViewAdapter coverViewAdapter = binderVisitor.getFullAdapterForCoverThumb();
            // Each supplement cover gets the pause/resume callback, as it does again when covers
            // are rebuilt after unlock or download events.
            coverViewAdapter.coverLayerViewAdapter.coverLayerViewCallback = supplementsLayerViewCallback;

            adapter.supplementsHorizontalCoverListAdapter.addCoverViewAdapter(coverViewAdapter);
        }
    }

    private void configureSuggestionList(IssueDetailsContentView.IssueDetailsViewAdapter adapter, IssueRubric rubric) {
        issueDetailsLayout.getSuggestionsHorizontalListView().setHorizontalCoverListCallback(horizontalCoverListCallback);
        issueDetailsLayout.getSuggestionsHorizontalListView().setTag(R.string.view_tag_key, SUGGESTION_TAG_NAME);

        // Rebuilt on every onStart, so drop suggestions from a previous pass.
        suggestedIssueList.clear();

        // Only the first min(issue count, overview display range) related ids are checked. For
        // example, a count of 10 and a range of 6 checks six ids; nil issues and the current issue
        // are skipped, so at most 6 suggestions remain, or 5 if this issue is among them.
        for (int i = 0; i < rubric.getIssueCount() && i < rubric.getOverviewIssueDisplayRange(); i++) {
            String relatedContentId = rubric.getRelatedContentIdsList().get(i);
            Issue relatedIssue = genericMagDataHolder.getIssueByContentId(relatedContentId);
            if (!relatedIssue.isNil() && !relatedIssue.equals(issue)) {
                suggestedIssueList.add(relatedIssue);
            }
        }

        // Thumbnails are built only after filtering, so their positions match suggestedIssueList.
        adapter.suggestionsHorizontalCoverListAdapter = new HorizontalCoverListWidget.HorizontalCoverListAdapter();
        for (Issue relatedIssue : suggestedIssueList) {
            IssueBinderVisitor binderVisitor = new IssueBinderVisitor(relatedIssue);
            IssueCoverView.IssueCoverViewAdapter coverViewAdapter = binderVisitor.getFullAdapterForCoverThumb();

            adapter.suggestionsHorizontalCoverListAdapter.addCoverViewAdapter(coverViewAdapter);
        }
    }

    private void downloadIssueCover() {
        // The cover is cached as JPEG keyed by URL and timestamp, and a network load starts only
        // when no downloaded copy exists.
        imageFetcher = new ImageFetcher(this, issue.coverURL, issue.coverTimestamp, Bitmap.CompressFormat.JPEG);

        if (!imageFetcher.isImageDownloaded()) {
            imageFetcher.loadImage();
        }
    }

    /**
     * Delivered on the main thread, where onStart clears and refills the suggestion list, so the
     * index lookups below see a whole list. The widget updates are posted to the layout.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIssueDownloadEventReceived(IssueDownloadEvent downloadEvent) {
        // The large cover is updated first. Each list then looks up the downloaded issue by
        // contentId and gets -1 when the issue is not in it, which makes handleDownloadEvent skip
        // that list.
        xlCoverDelegate.handleDownloadEvent(downloadEvent);

        handleDownloadEvent(issueDetailsLayout.getSupplementsHorizontalListView(), downloadEvent, issue.getSupplementsList(),
                getSupplementIndexByContentId(downloadEvent.getIssueContentId()));

        handleDownloadEvent(issueDetailsLayout.getSuggestionsHorizontalListView(), downloadEvent, suggestedIssueList,
                associatedRubric.getIssueIndexByContentId(suggestedIssueList, downloadEvent.getIssueContentId()));
    }

    private void handleDownloadEvent(HorizontalCoverListWidget horizontalCoverListWidget,
                                     IssueDownloadEvent downloadEvent,
                                     List<Issue> issueList,
                                     int index) {
        // A negative index means the issue is not shown in this list.
        if (index < 0) {
            return;
        }

        // The update is posted to the layout, so it runs on a later pass of the main loop. The
        // adapter is rebuilt from the issue's current state, and supplement covers get the
        // pause/resume callback back.
        issueDetailsLayout.post(() -> {
            IssueBinderVisitor visitor = new IssueBinderVisitor(issueList.get(index));
            IssueCoverView.IssueCoverViewAdapter adapter = visitor.getFullAdapterForCoverThumb();
            if (horizontalCoverListWidget == issueDetailsLayout.getSupplementsHorizontalListView())
                adapter.coverLayerViewAdapter.coverLayerViewCallback = supplementsLayerViewCallback;
            horizontalCoverListWidget.updateViewAdapterAtIndex(adapter, index);

            // When the thumbnail view has not been created, the widget refreshes that cell from
            // its adapter; otherwise the event is applied directly to the view through
            // DownloadEventVisitor.
            IssueCoverView thumbView = horizontalCoverListWidget.getCoverViewAtIndex(index);
            if (thumbView == null) {
                horizontalCoverListWidget.refreshCoverAtIndex(index);
            } else {
                DownloadEventVisitor downloadEventVisitor = new DownloadEventVisitor(downloadEvent);
                downloadEventVisitor.visit(thumbView);
            }
        });
    }

    /**
     * Linear search through the current issue's supplements, comparing contentIds with
     * TextUtils.equals; returns -1 when there is no match.
     */
    public int getSupplementIndexByContentId(String contentId) {
        for (int i = 0; i < issue.getSupplementsList().size(); i++) {
            if (TextUtils.equals(issue.getSupplementsList().get(i).contentId, contentId)) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public void onDestroy() {
        // Unregistering comes before super.onDestroy so the bus stops delivering events to this
        // activity as it is torn down.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
