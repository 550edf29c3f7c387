/*
 * Holds the state of one open PDF document across fragment recreation: the PDFCore, paths built
 * from the root directory and file name, display settings parsed from short strings, a bounded
 * back-navigation stack and a background thumbnail task. A static reference and the last arguments
 * given to newInstance let getReaderDataHolder rebuild the holder when that reference is null, and
 * onCreate points the reference at the instance the framework keeps. View indexes, which are
 * two-page spreads when the core shows two pages, are mapped to document page indexes, with a
 * mirroring step for right-to-left reading. Thumbnails missing from the cache directory are
 * rendered off the main thread and posted on the default EventBus.
 */
package com.melvarex.viewer.controller;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;

import com.melvarex.viewer.core.AsyncTask;
import com.melvarex.viewer.core.PDFCore;
import com.melvarex.viewer.events.ThumbnailExtractedEvent;
import com.melvarex.viewer.model.DocumentPage;
import com.melvarex.viewer.utils.EnrichmentJSONParser;
import com.melvarex.viewer.utils.ReaderUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderDataHolder extends Fragment {

    public static final String TAG = "reader_data_holder";
    /**
     * Page models keyed by page index, filled only by callers through addDocumentPageAtIndex;
     * nothing in this class removes entries.
     */
    private final SparseArray<DocumentPage> documentPages = new SparseArray<>();
    private PDFCore core;
    private String documentRootDir;
    private String documentName;
    private int documentPagesCount;
    private ReadingDirection readingDirection;
    /**
     * Page indexes for back navigation; pushPageIndexToStack skips a repeat of the top entry and
     * keeps at most six entries.
     */
    private final Stack<Integer> previousPageStack = new Stack<>();
    private PageScaleMode pageScaleMode;
    private LandscapeMode landscapeMode;
    private int linksColor;
    private boolean zoomingDisabled;
    private ExtractThumbnailTask extractThumbnailTask;

    /**
     * The arguments of the latest newInstance call, kept so that getReaderDataHolder can build an
     * equal holder after the static reference is lost.
     */
    private static String lastDocumentRootDir;
    private static String lastDocumentName;
    private static String lastPassword;
    private static ReaderDataHolder readerDataHolder;

    /**
     * Replaces the static holder on every call and opens the document at once, so the returned
     * holder already has its core and page count.
     */
    public static ReaderDataHolder newInstance(String documentRootDir, String documentName, String password) {
        readerDataHolder = new ReaderDataHolder();

        lastDocumentRootDir = documentRootDir;
        readerDataHolder.documentRootDir = documentRootDir;
        lastDocumentName = documentName;
        readerDataHolder.documentName = documentName;
        lastPassword = password;
        // Must come after both fields are set, because getDocumentPath builds the file path from
        // documentRootDir and documentName.
        readerDataHolder.initialiseCoreWithPassword(password);

        return readerDataHolder;
    }

    /**
     * Lazily recreates the holder from the saved arguments; while the static reference is set, the
     * same instance is returned without reopening the document.
     */
    public static ReaderDataHolder getReaderDataHolder(){
        if (readerDataHolder == null){
            readerDataHolder = newInstance(lastDocumentRootDir, lastDocumentName, lastPassword);
        }
        return readerDataHolder;
    }

    /**
     * documentPagesCount is assigned only here, once the document is open: at once when it needs
     * no password, otherwise when that password authenticates. Any exception is printed and leaves
     * core null if the constructor threw; callers check core for null.
     */
    private void initialiseCoreWithPassword(String password) {
        try {
            core = new PDFCore(getDocumentPath());
            // A rejected password leaves core non-null but documentPagesCount at 0.
            if (!core.needsPassword() || core.authenticatePassword(password)) {
                documentPagesCount = core.getPageCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The retained instance survives configuration changes, and re-pointing the static
        // reference makes getReaderDataHolder return that instance rather than build a new one.
        setRetainInstance(true);
        readerDataHolder = this;
    }

    /**
     * A new task starts only when there is none or the previous one is not running, so a call
     * during extraction is ignored even with a different width, while a finished task is replaced.
     */
    public void extractThumbnailsFromDocument(int thumbnailWidth) {
        if (core == null)
            return;
        if (extractThumbnailTask == null || extractThumbnailTask.getStatus()!=AsyncTask.Status.RUNNING){
            extractThumbnailTask = new ExtractThumbnailTask(core, documentRootDir, thumbnailWidth);
            extractThumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public PDFCore getPDFCore() {
        return core;
    }

    public int getDisplayedPagesCount() {
        return core.getDisplayedPagesCount();
    }

    public int getDocumentPagesCount() {
        return documentPagesCount;
    }

    public DocumentPage getDocumentPageAtIndex(int index) {
        return documentPages.get(index);
    }

    public void addDocumentPageAtIndex(DocumentPage documentPage, int index) {
        documentPages.put(index, documentPage);
    }

    public String getDocumentPath() {
        return documentRootDir + File.separator + documentName;
    }

    public String getEnrichmentPath() {
        return documentRootDir + File.separator + "enrichment" + File.separator;
    }

    public String getIssueRootPath(){
        return documentRootDir + File.separator;
    }

    /**
     * Same pattern that doInBackground checks, root/thumbCache/<index>.bin.
     */
    public String getThumbnailPathAtIndex(int pageIndex) {
        return documentRootDir + "/thumbCache/" + pageIndex + ".bin";
    }

    public String getDocumentName() {
        return documentName;
    }

    public ReadingDirection getReadingDirection() {
        return readingDirection;
    }

    /**
     * Only the exact string "RL" selects right-to-left; null or any other value gives
     * left-to-right, and the core is told about the inversion when it exists.
     */
    public void setReadingDirection(String readingDirectionString) {
        if (TextUtils.equals(readingDirectionString, "RL")) {
            readingDirection = ReadingDirection.RIGHT_TO_LEFT;
        } else {
            readingDirection = ReadingDirection.LEFT_TO_RIGHT;
        }
        if (core != null)
            core.setReadingInverted(readingDirection == ReadingDirection.RIGHT_TO_LEFT);
    }

    /**
     * In two-page mode view 0 holds page 0 alone and -1 marks an empty slot; view k pairs pages
     * 2k-1 and 2k, and when 2k equals the page count page 2k-1 stands alone. Right-to-left swaps
     * the order inside the pair. With 10 pages, left-to-right view 3 gives [5, 6], view 5 gives
     * [9, -1], right-to-left view 3 gives [6, 5].
     */
    public List<Integer> convertViewIndexToPageIndex(int viewIndex) {
        List<Integer> pageIndexesArray = new ArrayList<>();
        if (core == null) {
            return pageIndexesArray;
        }
        if (core.getDisplayedPagesCount() == 2) {
            if (readingDirection == ReadingDirection.RIGHT_TO_LEFT) {
                if (viewIndex == 0) {
                    pageIndexesArray.add(0);
                    pageIndexesArray.add(-1);
                } else if (viewIndex * 2 == documentPagesCount) {
                    pageIndexesArray.add(-1);
                    pageIndexesArray.add(viewIndex * 2 - 1);
                } else {
                    pageIndexesArray.add(viewIndex * 2);
                    pageIndexesArray.add(viewIndex * 2 - 1);
                }
            } else {
                if (viewIndex == 0) {
                    pageIndexesArray.add(-1);
                    pageIndexesArray.add(0);
                } else if (viewIndex * 2 == documentPagesCount) {
                    pageIndexesArray.add(viewIndex * 2 - 1);
                    pageIndexesArray.add(-1);
                } else {
                    pageIndexesArray.add(viewIndex * 2 - 1);
                    pageIndexesArray.add(viewIndex * 2);
                }
            }
        } else {
            pageIndexesArray.add(viewIndex);
        }
        return pageIndexesArray;
    }

    /**
     * Reads the direction and page count through the static holder, not this, and then mirrors the
     * indexes from convertViewIndexToPageIndex; left-to-right lists come back unchanged.
     */
    public List<Integer> getPageIndexForViewIndex(int viewIndex) {
        List<Integer> pageIndexesArray = convertViewIndexToPageIndex(viewIndex);
        if (core != null) {
            if (!pageIndexesArray.isEmpty()) {
                // Right-to-left reading: mirror the view's page indexes onto document order
                if (readerDataHolder.getReadingDirection() == ReadingDirection.RIGHT_TO_LEFT) {
                    for (int i = 0; i < pageIndexesArray.size(); i++) {
                        // Odd page count in two-page mode: page p becomes count - p - 2 and an
                        // empty slot becomes count - 1. With 9 pages, right-to-left view 0 gives
                        // [0, -1], which becomes [7, 8], and view 2 gives [4, 3], which becomes
                        // [3, 4].
                        if (core.getDisplayedPagesCount() == 2 && readerDataHolder.getDocumentPagesCount() % 2 == 1){
                            if (pageIndexesArray.get(i) != -1) {
                                pageIndexesArray.set(i, readerDataHolder.getDocumentPagesCount() - pageIndexesArray.get(i) - 2);
                            } else {
                                pageIndexesArray.set(i, readerDataHolder.getDocumentPagesCount() - 1);
                            }
                        } else if (pageIndexesArray.get(i) != -1) {
                            // Otherwise p becomes count - p - 1 and -1 stays; with 10 pages,
                            // two-page right-to-left view 3 turns [6, 5] into [3, 4].
                            pageIndexesArray.set(i, readerDataHolder.getDocumentPagesCount() - pageIndexesArray.get(i) - 1);
                        }
                    }
                }
            }
        }
        return pageIndexesArray;
    }

    public void setLinkColor(int linkColor) {
        this.linksColor = linkColor;
    }

    public int getLinksColor() {
        return linksColor;
    }

    /**
     * Reads published_v1.json from the enrichment directory and hands it to the parser; a read or
     * JSON error is printed and nothing is parsed.
     */
    public void fillEnrichmentDataFromLocalJson() {
        try {
            String enrichmentLocalClearJsonContent = ReaderUtils.readClearDataFromLocalFile(getEnrichmentPath(), "published_v1.json");
            JSONObject enrichmentJsonObject = new JSONObject(enrichmentLocalClearJsonContent);
            EnrichmentJSONParser.parseJson(enrichmentJsonObject);
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    public LandscapeMode getLandscapeMode() {
        return landscapeMode;
    }

    /**
     * Exact "S" and "D" select single or double pages; null or any other value allows both.
     */
    public void setLandscapeMode(String landscapeModeString) {
        if (TextUtils.equals(landscapeModeString, "S")) {
            landscapeMode = LandscapeMode.SINGLE_PAGE_ONLY;
        } else if (TextUtils.equals(landscapeModeString, "D")) {
            landscapeMode = LandscapeMode.DOUBLE_PAGE_ONLY;
        } else {
            landscapeMode = LandscapeMode.ALL_AVAILABLE;
        }
    }

    public PageScaleMode getPageScaleMode() {
        return pageScaleMode;
    }

    /**
     * Only the exact string "Fit" selects aspect fit; anything else, null included, selects aspect
     * fill.
     */
    public void setPageScaleMode(String pageScaleModeString) {
        if (TextUtils.equals(pageScaleModeString, "Fit")) {
            pageScaleMode = PageScaleMode.ASPECT_FIT;
        } else {
            pageScaleMode = PageScaleMode.ASPECT_FILL;
        }
    }

    public boolean doPreviousPageButtonShouldBeDisplayed() {
        return !previousPageStack.isEmpty();
    }

    /**
     * Returns -1 when there is no page to go back to.
     */
    public int popLastPageIndexFromStack() {
        if (!previousPageStack.isEmpty()) {
            return previousPageStack.pop();
        }
        return -1;
    }

    /**
     * After the push, reaching seven entries drops the bottom one: six stored, push a seventh,
     * size 7, the oldest at index 0 is removed, six remain.
     */
    public void pushPageIndexToStack(int pageIndex) {
        if (!previousPageStack.isEmpty() && previousPageStack.peek() == pageIndex) {
            return;
        }
        previousPageStack.push(pageIndex);
        if (previousPageStack.size() >= 7) {
            previousPageStack.remove(0);
        }
    }

    public void clearPreviousPageStack() {
        if (!previousPageStack.isEmpty()) {
            previousPageStack.clear();
        }
    }

    public boolean isZoomingDisabled() {
        return zoomingDisabled;
    }

    public void setZoomingDisabled(boolean zoomingDisabled) {
        this.zoomingDisabled = zoomingDisabled;
    }

    public enum ReadingDirection {
        LEFT_TO_RIGHT,
        RIGHT_TO_LEFT,
    }

    public enum PageScaleMode {
        ASPECT_FIT,
        ASPECT_FILL,
    }

    public enum LandscapeMode {
        SINGLE_PAGE_ONLY,
        DOUBLE_PAGE_ONLY,
        ALL_AVAILABLE,
    }

    public enum ReaderOrientation {
        PORTRAIT_ONLY,
        LANDSCAPE_ONLY,
        ALL_AVAILABLE,
    }

    /**
     * Only sets the task's cancel flag; the loop notices it after the current page, and the field
     * still refers to the task afterwards.
     */
    public void destroyData() {
        if (extractThumbnailTask != null) {
            extractThumbnailTask.cancelTask();
        }
    }

    private static class ExtractThumbnailTask extends AsyncTask<Void, Void, Void> {
        /**
         * Volatile because cancelTask writes it on the caller's thread while doInBackground reads
         * it on a pool thread.
         */
        private volatile boolean isCancelled;
        final private PDFCore core;
        final private String documentRootDir;
        final private int bitmapWidth;

        private ExtractThumbnailTask(PDFCore core, String documentRootDir, int bitmapWidth) {
            this.core = core;
            this.documentRootDir = documentRootDir;
            this.bitmapWidth = bitmapWidth;
        }

        /**
         * A finished task is left untouched; otherwise the flag is raised even before the task
         * starts running.
         */
        void cancelTask(){
            if (getStatus()!=Status.FINISHED)
                isCancelled = true;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Same directory as getThumbnailPathAtIndex; the mkdirs result is ignored, so a
            // failure only shows up later when the cache files are checked.
            File thumbnailVaultFile = new File(String.format(Locale.US, "%s/thumbCache/", documentRootDir));
            if (!thumbnailVaultFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                thumbnailVaultFile.mkdirs();
            }
            for (int i = 0; i < core.getPageCount(); i++) {
                String binPath = String.format(Locale.US, "%s/%d.bin", thumbnailVaultFile.getPath(), i);
                File file = new File(binPath);
                // Pages whose .bin file exists are skipped; this loop writes no file, it posts
                // each rendered bitmap with its page index, and a null bitmap posts no event.
                if (!file.exists()) {
                    Bitmap bitmap = core.thumbOfPageAtPosition(i, bitmapWidth);
                    if (bitmap != null)
                        EventBus.getDefault().post(new ThumbnailExtractedEvent(bitmap, i));
                }
                // Checked after each page, so cancellation stops before the next page rather than
                // during a render.
                if (isCancelled)
                    return null;
            }

            return null;
        }
    }
}
