/*
 * Opens a stored issue for reading and manages its reading rights. onCreate runs in a fixed order:
 * read the extras, check the rights, attach or reattach the ReaderDataHolder fragment that owns
 * the open PDF, then build the viewer, the search controller and the thumbnail extraction, and
 * finally load the preview. The preview flags are shared by loadPreview, onResume, onPause and
 * onPreviewFinished, and together they keep at most one preview timer running. The current page is
 * written to the preferences in onPause and read back when the viewer is first created.
 */
package com.melvarex.reader;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import com.melvarex.events.PurchaseIssueEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.PreviewManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.GenericConst;
import com.melvarex.model.Issue;
import com.melvarex.model.Preview;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.R;
import com.melvarex.reader.reflow.ReflowActivity;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderViewController;
import com.melvarex.viewer.events.ThumbnailExtractedEvent;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The reader: shows an issue stored on the device, started by ReadIssueAction with the issue's
 * folder, PDF name and PDF password in its extras (GenericConst keys).
 * <p>
 * It opens the PDF into a {@link ReaderDataHolder}, shows the pages in a
 * {@link ReaderViewController}, writes the page thumbnails the holder extracts (encrypted
 * {@code thumbCache/<page>.bin}) and hosts the reader's chrome ({@link ReaderParentLayout}: menu,
 * previous page, reflow, twin view and search bar). The last page read is kept in the default
 * preferences under the issue's content id (as ReflowActivity does), and reopened next time.
 * <p>
 * An issue the user does not own is read as a timed preview (PreviewManager); when the preview
 * time is spent, the buy popup offers the purchase and the reader closes. An unowned issue with no
 * preview is not opened.
 */
public class ReaderActivity extends AppCompatActivity {

    /**
     * Links the reflow button's startActivityForResult call to the check in onActivityResult.
     */
    private static final int REFLOW_REQUEST_CODE = 1;
    /**
     * JPEG quality on Bitmap.compress's 0 to 100 scale.
     */
    private static final int THUMBNAIL_JPEG_QUALITY = 80;

    private ReaderDataHolder readerDataHolder;
    private ReaderParentLayout readerParentLayout;
    private ReaderSearchViewController readerSearchViewController;
    /**
     * Set once in onCreate from the tablet flag; other classes read it through
     * getReaderOrientation.
     */
    private ReaderDataHolder.ReaderOrientation readerOrientation;
    private SharedPreferences userPrefs;

    /**
     * Used as the preferences key for the last page read, as the PreviewManager key and as the
     * purchase event's id.
     */
    private String contentId;
    private String issueRootDir;
    private String issuePrice;
    private boolean hasIndexes;
    private boolean hasReflow;
    private boolean hasTableOfContents;
    private boolean isSearchEnabled;

    /**
     * Set by resolveReadingRights: true when the issue is read only as a preview.
     */
    private boolean isPreviewMode;
    private int previewDurationInSeconds;
    /**
     * Becomes true only in loadPreview's callback, once PreviewManager holds this issue's preview;
     * resumePreview waits for it.
     */
    private boolean isPreviewDataLoaded;
    /**
     * True while PreviewManager is counting the time, so onResume cannot start a second timer;
     * onPause and onPreviewFinished clear it.
     */
    private boolean isPreviewRunning;

    // MARK: - Lifecycle

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Double pages need a tablet's screen: phones read one page at a time, in portrait.
        readerOrientation = getResources().getBoolean(R.bool.deviceIsATablet)
                ? ReaderDataHolder.ReaderOrientation.ALL_AVAILABLE
                : ReaderDataHolder.ReaderOrientation.PORTRAIT_ONLY;
        // Tablets set no orientation here, so the system rotates them freely.
        if (readerOrientation == ReaderDataHolder.ReaderOrientation.PORTRAIT_ONLY) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Bundle extras = getIntent().getExtras();
        // An intent with no extras ends the reader before anything is registered or opened, so
        // onDestroy has nothing to release.
        if (extras == null) {
            finish();
            return;
        }
        contentId = extras.getString(GenericConst.CONTENT_ID);
        issueRootDir = extras.getString(GenericConst.ISSUE_ROOT_DIR);
        // An empty default, so the buy popup always receives a price string.
        issuePrice = extras.getString(GenericConst.ISSUE_PRICE, "");
        hasIndexes = extras.getBoolean(GenericConst.HAS_INDEXES, false);
        hasReflow = extras.getBoolean(GenericConst.HAS_REFLOW, false);
        hasTableOfContents = extras.getBoolean(GenericConst.HAS_TABLE_OF_CONTENTS, false);
        isSearchEnabled = extras.getBoolean(GenericConst.READER_SEARCH_ENABLED, false);
        userPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Checked before any layout or document work, so an issue with no rights is never opened.
        if (!resolveReadingRights()) {
            Toast.makeText(this, R.string.reader_issue_not_available, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setContentView(R.layout.reader_activity_layout);
        readerParentLayout = findViewById(R.id.reader_parent_layout);
        readerParentLayout.setReaderParentLayoutCallback(readerParentLayoutCallback);

        FragmentManager fragmentManager = getSupportFragmentManager();
        readerDataHolder = (ReaderDataHolder) fragmentManager.findFragmentByTag(ReaderDataHolder.TAG);
        if (readerDataHolder != null && readerDataHolder.getPDFCore() == null) {
            // Restored after the process was stopped: the document must be opened again.
            fragmentManager.beginTransaction().remove(readerDataHolder).commitNow();
            readerDataHolder = null;
        }
        if (readerDataHolder == null) {
            // Initialises PDFBox's resources before the holder is created.
            PDFBoxResourceLoader.init(getApplicationContext());
            readerDataHolder = ReaderDataHolder.newInstance(issueRootDir,
                    extras.getString(GenericConst.DOCUMENT_NAME), extras.getString(GenericConst.PDF_DECRYPTION_KEY));
            readerDataHolder.setReadingDirection(extras.getString(GenericConst.READING_DIRECTION));
            // commitNow attaches the holder immediately, before the open check below reads it.
            fragmentManager.beginTransaction().add(readerDataHolder, ReaderDataHolder.TAG).commitNow();
            // Enrichment data is read only when its JSON file exists in the enrichment folder.
            if (new File(readerDataHolder.getEnrichmentPath(), "published_v1.json").exists()) {
                readerDataHolder.fillEnrichmentDataFromLocalJson();
            }
        }
        // Covers both a PDF that would not open and one with no pages. The holder is removed so
        // the next launch opens the document again.
        if (readerDataHolder.getPDFCore() == null || readerDataHolder.getDocumentPagesCount() == 0) {
            Toast.makeText(this, R.string.reader_cannot_open_issue, Toast.LENGTH_LONG).show();
            fragmentManager.beginTransaction().remove(readerDataHolder).commitNow();
            finish();
            return;
        }

        // Registration comes only after the document is open, so the extraction started below has
        // a subscriber and onThumbnailExtracted always has a holder.
        EventBus.getDefault().register(this);
        ReaderEventsManager.getReaderEventsManager().setCurrentIssue(contentId, extras.getString(GenericConst.ID_FOR_PUBLISHER));

        ReaderViewController readerViewController = (ReaderViewController) fragmentManager.findFragmentById(R.id.reader_fragment_layout);
        if (readerViewController == null) {
            // A START_PAGE extra wins over the saved page. With no extra and 12 saved under the
            // content id, the viewer starts at 12. With neither, it starts at 0. A viewer restored
            // from a recreation keeps its own page.
            int startPageIndex = extras.containsKey(GenericConst.START_PAGE)
                    ? extras.getInt(GenericConst.START_PAGE)
                    : userPrefs.getInt(contentId, 0);
            readerViewController = ReaderViewController.newInstance(startPageIndex);
            fragmentManager.beginTransaction().replace(R.id.reader_fragment_layout, readerViewController).commitNow();
        }
        // Set on every creation, restored viewer or new, because the fetcher needs this activity.
        readerViewController.setCachedThumbnailFetcher(new DocumentThumbnailFetcher(this));
        applyReaderOptions(readerViewController);

        // Rebuilt on every creation, since it is tied to this activity and to the layout's search
        // view.
        readerSearchViewController = new ReaderSearchViewController(this, readerParentLayout.getReaderSearchView());
        readerParentLayout.getReaderSearchView().setReaderSearchViewCallback(readerSearchViewController);
        readerParentLayout.setReflowButtonShownAnimated(hasReflow);

        // Each rendered page arrives as a ThumbnailExtractedEvent, handled by
        // onThumbnailExtracted.
        readerDataHolder.extractThumbnailsFromDocument(getResources().getInteger(R.integer.reader_thumbnail_width));

        BuyIssuePopup buyIssuePopup = (BuyIssuePopup) fragmentManager.findFragmentByTag(GenericConst.BUY_POPUP_FRAGMENT_TAG);
        // A popup restored after a recreation is given a callback bound to this new activity.
        if (buyIssuePopup != null) {
            buyIssuePopup.setBuyIssuePopupCallback(buyIssuePopupCallback);
        }

        // Only on the first creation, so a rotation does not run the global search's results
        // again.
        if (savedInstanceState == null) {
            launchPagedSearchIfAsked(extras);
        }
        // Runs on every creation, because isPreviewDataLoaded starts false in each new instance.
        if (isPreviewMode) {
            loadPreview();
        }
    }

    /**
     * The night, twin view and single-page options saved by the reader menu.
     */
    private void applyReaderOptions(ReaderViewController readerViewController) {
        readerViewController.setNightModeActivated(userPrefs.getBoolean(ReaderMenuFragment.NIGHT_MODE_PREF_NAME, false), false);
        boolean isTwinViewActivated = userPrefs.getBoolean(ReaderMenuFragment.TWIN_VIEW_PREF_NAME, false);
        readerViewController.setTwinViewEnabled(isTwinViewActivated);
        readerParentLayout.setTwinViewEnabled(isTwinViewActivated);
        readerViewController.toggleSinglePageMode(true, userPrefs.getBoolean(ReaderMenuFragment.SINGLE_PAGE_PREF_NAME, false));
    }

    /**
     * Keywords and pages handed in by the global search: the search bar opens on their results.
     */
    private void launchPagedSearchIfAsked(Bundle extras) {
        ArrayList<String> keywords = extras.getStringArrayList(GenericConst.PAGED_SEARCH_KEYWORDS);
        ArrayList<Integer> pageIndexes = extras.getIntegerArrayList(GenericConst.PAGED_SEARCH_LOOKUP_PAGES);
        // Both lists must be present and non-empty for the search bar to open.
        if (keywords == null || keywords.isEmpty() || pageIndexes == null || pageIndexes.isEmpty()) {
            return;
        }
        readerParentLayout.openReaderSearchViewAnimated(false);
        // Once the viewer shows its first page, so the results start from it.
        readerParentLayout.post(() -> readerSearchViewController.launchPagedSearchForKeywordsInPages(keywords, pageIndexes));
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsManager.getAnalyticsManagerInstance().sendOneNextTag();
        // Does nothing until loadPreview's callback has run. On a first launch, that callback
        // starts the timer itself.
        resumePreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so the page is kept even when the process is stopped later.
        saveCurrentPage();
        if (isPreviewRunning) {
            // Cleared here so the next onResume starts the timer again.
            isPreviewRunning = false;
            PreviewManager.getPreviewManager().pausePreview();
        }
    }

    @Override
    protected void onDestroy() {
        // onCreate can finish before registering, and unregistering an object that was never
        // registered is not allowed.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // The document is released only when the reader is closing. On a configuration change,
        // onCreate finds the holder again by its tag and keeps its open document.
        if (isFinishing() && readerDataHolder != null) {
            if (readerSearchViewController != null) {
                readerSearchViewController.cancelSearch();
            }
            readerDataHolder.destroyData();
            if (readerDataHolder.getPDFCore() != null) {
                readerDataHolder.getPDFCore().onDestroy();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the text reading: the page of the last article read.
        if (requestCode == REFLOW_REQUEST_CODE && resultCode == RESULT_OK && data != null
                && data.hasExtra(GenericConst.REFLOW_LAST_SELECTED_PAGE)) {
            ReaderViewController readerViewController = getReaderViewController();
            if (readerViewController != null) {
                // The default of 0 is never used, because hasExtra was checked above.
                readerViewController.goToPage(data.getIntExtra(GenericConst.REFLOW_LAST_SELECTED_PAGE, 0));
            }
        }
    }

    private void saveCurrentPage() {
        ReaderViewController readerViewController = getReaderViewController();
        if (readerViewController != null && contentId != null) {
            // Stored under the content id, the same key ReflowActivity uses, so both screens
            // resume at the same page.
            userPrefs.edit().putInt(contentId, readerViewController.getCurrentPageIndex()).apply();
        }
    }

    // MARK: - Accessors

    public ReaderDataHolder.ReaderOrientation getReaderOrientation() {
        return readerOrientation;
    }

    public ReaderParentLayout getReaderParentLayout() {
        return readerParentLayout;
    }

    public ReaderSearchViewController getReaderSearchViewController() {
        return readerSearchViewController;
    }

    private ReaderViewController getReaderViewController() {
        return (ReaderViewController) getSupportFragmentManager().findFragmentById(R.id.reader_fragment_layout);
    }

    /**
     * Leaves the reader (the menu's home button).
     */
    public void finishActivity() {
        finish();
    }

    // MARK: - Reading rights and preview

    /**
     * The issue is read in full when it is owned, or when it is a supplement of an owned issue;
     * otherwise as a preview when it has one.
     *
     * @return false when the issue may not be read at all
     */
    private boolean resolveReadingRights() {
        GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
        Issue issue = genericMagDataHolder.getIssueByContentId(contentId);
        if (issue.isNil()) {
            // Falls back to the issue stored on the device when it is not in the loaded list.
            issue = LocalStorageManager.getLocalStorageManagerSharedInstance().getStoredIssueByContentId(contentId);
        }

        boolean isOwned = secureDataHandler.isIssueOwned(issue);
        if (!isOwned) {
            for (Issue loadedIssue : genericMagDataHolder.getLoadedIssuesList()) {
                // Ownership of a supplement comes from any owned loaded issue whose supplements
                // list contains it.
                if (loadedIssue.getSupplementsList().contains(issue) && secureDataHandler.isIssueOwned(loadedIssue)) {
                    isOwned = true;
                    break;
                }
            }
        }

        // Examples: an unowned issue with 120 preview seconds reads as a preview and returns true;
        // an unowned issue with 0 returns false; an owned issue returns true whatever its
        // duration.
        isPreviewMode = !isOwned;
        previewDurationInSeconds = issue.getPreviewDurationInSeconds();
        return isOwned || previewDurationInSeconds > 0;
    }

    private void loadPreview() {
        PreviewManager previewManager = PreviewManager.getPreviewManager();
        previewManager.loadData(() -> {
            // The data loads asynchronously, so the reader may already be closing when the
            // callback runs.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            previewManager.addPreviewForContentId(contentId, previewDurationInSeconds);
            isPreviewDataLoaded = true;
            // The timer starts only while the reader is in front; otherwise the next onResume
            // starts it.
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                resumePreview();
            }
        });
    }

    /**
     * Counts the preview time while the reader is in front; a spent preview shows the buy popup.
     */
    private void resumePreview() {
        if (!isPreviewMode || !isPreviewDataLoaded || isPreviewRunning
                || getSupportFragmentManager().findFragmentByTag(GenericConst.BUY_POPUP_FRAGMENT_TAG) != null) {
            return;
        }
        PreviewManager previewManager = PreviewManager.getPreviewManager();
        Preview preview = previewManager.getPreviewForContentId(contentId);
        // With 60 seconds allowed and 60 spent, the popup shows at once and no timer starts.
        if (preview.spentPreviewDuration >= preview.initialPreviewDuration) {
            onPreviewFinished();
            return;
        }
        isPreviewRunning = true;
        previewManager.startPreviewForContentId(contentId, this::onPreviewFinished);
    }

    private void onPreviewFinished() {
        isPreviewRunning = false;
        // Saves the time spent, so the preview stays used up on later launches.
        PreviewManager.getPreviewManager().savePreviewsData();
        // Showing a dialog after the state is saved is refused. In that case the popup is skipped
        // here, and the next resumePreview finds the preview spent and calls this method again.
        if (isFinishing() || getSupportFragmentManager().isStateSaved()
                || getSupportFragmentManager().findFragmentByTag(GenericConst.BUY_POPUP_FRAGMENT_TAG) != null) {
            return;
        }
        BuyIssuePopup buyIssuePopup = BuyIssuePopup.newInstance(issuePrice);
        buyIssuePopup.setBuyIssuePopupCallback(buyIssuePopupCallback);
        buyIssuePopup.show(getSupportFragmentManager(), GenericConst.BUY_POPUP_FRAGMENT_TAG);
    }

    /**
     * Buying goes through the app's billing (WorkerFragment); the reader closes either way, as
     * the preview is over.
     */
    private final BuyIssuePopup.BuyIssuePopupCallback buyIssuePopupCallback = new BuyIssuePopup.BuyIssuePopupCallback() {
        @Override
        public void onBuyIssueButtonClicked() {
            // Posted on the default bus with the issue's content id; the reader does not handle
            // the purchase itself.
            EventBus.getDefault().post(new PurchaseIssueEvent(contentId));
        }

        @Override
        public void onDialogDismissed() {
            // The popup's dismissal closes the reader, whether or not the user bought the issue.
            finish();
        }
    };

    // MARK: - Thumbnails

    /**
     * Writes each page thumbnail rendered by the holder's extraction, on the extraction's thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onThumbnailExtracted(ThumbnailExtractedEvent thumbnailExtractedEvent) {
        Bitmap bitmap = thumbnailExtractedEvent.getBitmap();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, THUMBNAIL_JPEG_QUALITY, outputStream);
        // Recycled right after compression; the bitmap cannot be used after this.
        bitmap.recycle();
        // Each page has its own encrypted file, at the path the holder gives for its index.
        GenericFileUtils.saveEncryptedBytesToFile(
                new File(readerDataHolder.getThumbnailPathAtIndex(thumbnailExtractedEvent.getPageIndex())),
                outputStream.toByteArray());
    }

    // MARK: - ReaderParentLayoutCallback

    private final ReaderParentLayout.ReaderParentLayoutCallback readerParentLayoutCallback = new ReaderParentLayout.ReaderParentLayoutCallback() {
        @Override
        public void onOpenReflowButtonClicked() {
            ReaderViewController readerViewController = getReaderViewController();
            Intent reflowIntent = new Intent(ReaderActivity.this, ReflowActivity.class);
            reflowIntent.putExtra(GenericConst.CONTENT_ID, contentId);
            reflowIntent.putExtra(GenericConst.ISSUE_ROOT_DIR, issueRootDir);
            // The reading direction is passed by name, so the text reading follows the same
            // direction. The current page falls back to 0 when no viewer is attached.
            reflowIntent.putExtra(GenericConst.READING_DIRECTION, readerDataHolder.getReadingDirection().name());
            reflowIntent.putExtra(GenericConst.CURRENT_PAGE, readerViewController != null ? readerViewController.getCurrentPageIndex() : 0);
            startActivityForResult(reflowIntent, REFLOW_REQUEST_CODE);
        }

        @Override
        public void onPreviousPageButtonClicked() {
            ReaderViewController readerViewController = getReaderViewController();
            if (readerViewController != null) {
                // Goes back through the viewer's page history, not to the page before the current
                // one.
                readerViewController.goToPreviousPageInHistory();
            }
        }

        @Override
        public void onOpenMenuButtonClicked() {
            ReaderMenuFragment.ReaderMenuOptions readerMenuOptions = new ReaderMenuFragment.ReaderMenuOptions();
            // The menu shows search, indexes and table of contents according to the launch extras.
            readerMenuOptions.isSearchEnabled = isSearchEnabled;
            readerMenuOptions.documentHasIndexes = hasIndexes;
            readerMenuOptions.hasTableOfContents = hasTableOfContents;
            ReaderMenuFragment.newInstance(readerMenuOptions).show(getSupportFragmentManager(), GenericConst.READER_MENU_FRAGMENT_TAG);
        }
    };
}
