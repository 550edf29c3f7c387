/*
 * Shows the document in a ViewPager with one item per view, a single page or a spread, and draws
 * each item with a SpreadView that lays out its pages in PDF points and maps them to pixels
 * through a fit scale and a zoom. Bitmaps are rendered by the PDFCore on one background thread,
 * and the results are posted back through a main-thread handler. A generation counter on each
 * SpreadView discards detail renders overtaken by newer gestures. The night-mode flag, search hits
 * and current view index live in the fragment and are read by every SpreadView at draw time.
 * onCreate creates the executor, onViewCreated takes the data holder and core and builds the
 * views, onDestroyView drops the adapter, and onDestroy shuts the executor down.
 */
package com.melvarex.viewer.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melvarex.myguitarmag.R;
import com.melvarex.reader.ReaderParentLayout;
import com.melvarex.reader.TwinView;
import com.melvarex.utils.Utils;
import com.melvarex.viewer.controller.ReaderDataHolder.LandscapeMode;
import com.melvarex.viewer.controller.ReaderDataHolder.PageScaleMode;
import com.melvarex.viewer.core.PDFCore;
import com.melvarex.viewer.model.DocumentPage;
import com.melvarex.viewer.utils.CachedThumbnailFetcher;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The page viewer of the reader, a fragment in {@code R.id.reader_fragment_layout}.
 * <p>
 * It pages through the views of the document (one page, or a spread in double-page display, as
 * mapped by {@link ReaderDataHolder#convertViewIndexToPageIndex(int)}), right to left when the
 * reading is inverted. Each view is drawn by the {@link PDFCore} on a background thread: the whole
 * view at screen size, then, while zoomed in, the visible part at full resolution. The cached page
 * thumbnails stand in while a view renders and feed the twin view (the mini-map of a zoomed view).
 * It also draws the search hits and the enrichment links, follows the links, keeps the
 * previous-page history and applies the night mode and the single-page option of landscape.
 * <p>
 * Page indexes are 0-based indexes in the document.
 */
public class ReaderViewController extends Fragment {

    private static final String START_PAGE_INDEX = "start_page_index";
    private static final String CURRENT_PAGE_INDEX = "current_page_index";
    /**
     * Upper bound of the zoom, multiplied in zoomTo by max(1, initialZoom); with an initial zoom
     * of 2.5 the user can reach 10.
     */
    private static final float MAX_ZOOM = 4f;
    /**
     * Zoom reached by a double tap, relative to the initial zoom rather than to the fit.
     */
    private static final float DOUBLE_TAP_ZOOM = 2.5f;
    /**
     * Milliseconds a moved or zoomed view must rest before its visible part is rendered again.
     * Each viewport change cancels the pending run, so only the last change of a gesture triggers
     * a render.
     */
    private static final long DETAIL_RENDER_DELAY = 200L;
    /**
     * Milliseconds of the fade-in played by setNightModeActivated when animated.
     */
    private static final int NIGHT_MODE_ANIMATION_DURATION = 300;

    private ReaderDataHolder readerDataHolder;
    private PDFCore core;
    private ViewPager viewPager;
    private DocumentPagerAdapter documentPagerAdapter;
    private CachedThumbnailFetcher cachedThumbnailFetcher;
    /**
     * A single thread, so renders submitted by this fragment run one at a time, in the order they
     * were submitted.
     */
    private ExecutorService renderExecutor;
    /**
     * Carries render results and the delayed detail renders to the main thread; onDestroyView
     * removes everything still queued on it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Search hit rectangles by page index, in PDF points.
     */
    private final SparseArray<RectF[]> searchHits = new SparseArray<>();
    /**
     * A view index, not a pager position; the two differ when reading is inverted.
     */
    private int currentViewIndex;
    /**
     * Page to show when the views are next built: the start page, the restored page or the page
     * shown at onDestroyView. getCurrentPageIndex falls back to it while no view is shown.
     */
    private int pendingPageIndex;
    private boolean isNightModeActivated;
    private boolean isTwinViewEnabled;
    private boolean isSinglePageInLandscapeActivated;
    /**
     * View whose thumbnail the twin view shows, -1 for none.
     */
    private int twinViewIndex = -1;
    /**
     * Width asked of the thumbnail fetcher, both for placeholders and for the twin view.
     */
    private int thumbnailWidth;

    /**
     * @param startPageIndex page shown first (0-based)
     */
    public static ReaderViewController newInstance(int startPageIndex) {
        ReaderViewController readerViewController = new ReaderViewController();
        // The start page goes into the arguments, so a fragment the framework recreates still
        // knows it.
        Bundle arguments = new Bundle();
        arguments.putInt(START_PAGE_INDEX, startPageIndex);
        readerViewController.setArguments(arguments);
        return readerViewController;
    }

    // MARK: - Lifecycle

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment, not per view hierarchy, so views rebuilt after onDestroyView
        // reuse the same render thread.
        renderExecutor = Executors.newSingleThreadExecutor();
        thumbnailWidth = getResources().getInteger(R.integer.reader_thumbnail_width);

        // Saved state wins over the arguments, so a recreated controller reopens on the page it
        // was showing, not on the start page.
        if (savedInstanceState != null) {
            pendingPageIndex = savedInstanceState.getInt(CURRENT_PAGE_INDEX, 0);
        } else {
            pendingPageIndex = getArguments() != null ? getArguments().getInt(START_PAGE_INDEX, 0) : 0;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.reader_view_controller_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Taken here rather than in onCreate: a controller restored with its activity is created
        // before the activity has opened the document again.
        readerDataHolder = ReaderDataHolder.getReaderDataHolder();
        // The core may be null; reloadViews then builds nothing, and getViewCount reports 0.
        core = readerDataHolder.getPDFCore();
        viewPager = view.findViewById(R.id.reader_view_pager);
        // Keeps one view on each side of the current one instantiated, so a neighbour is already
        // rendering before it is swiped in.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(onPageChangeListener);

        TwinView twinView = requireActivity().findViewById(R.id.page_twin_view);
        // The twin view belongs to the activity's layout; without it, no centring callback is set.
        if (twinView != null) {
            twinView.setTwinViewCallback(twinViewCallback);
        }

        reloadViews(pendingPageIndex);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Before onViewCreated the pager is null, so the page still pending is saved as it is.
        outState.putInt(CURRENT_PAGE_INDEX, viewPager != null ? getCurrentPageIndex() : pendingPageIndex);
    }

    @Override
    public void onDestroyView() {
        // Taken before the adapter is dropped, so a view hierarchy built again reopens on this
        // page.
        pendingPageIndex = getCurrentPageIndex();
        // Drops delayed detail renders and posted results that would otherwise run against views
        // being removed.
        mainHandler.removeCallbacksAndMessages(null);
        viewPager.removeOnPageChangeListener(onPageChangeListener);
        // Replacing the adapter makes the ViewPager destroy its items, which releases every
        // SpreadView through destroyItem.
        viewPager.setAdapter(null);
        documentPagerAdapter = null;
        // The twin view's bitmap belonged to views that are gone; -1 forces the next
        // updateTwinView to load it again.
        twinViewIndex = -1;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Interrupts a running render and drops queued ones; submitRender checks isShutdown
        // afterwards and submits nothing.
        renderExecutor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Thumbnails shown while a view renders and in the twin view; none when not set.
     */
    public void setCachedThumbnailFetcher(CachedThumbnailFetcher cachedThumbnailFetcher) {
        this.cachedThumbnailFetcher = cachedThumbnailFetcher;
    }

    // MARK: - Views and pages

    /**
     * Sets the display (one or two pages per view) for the current orientation and options,
     * rebuilds the views and shows the one holding that page.
     */
    private void reloadViews(int pageIndex) {
        if (core == null) {
            return;
        }
        // Set first, because getViewIndexForPage reads the displayed-pages count from the core,
        // and the new adapter's count comes from the core as well.
        core.setDisplayedPagesCount(computeDisplayedPagesCount());
        // A new adapter rather than a refresh, so every SpreadView is built again with the slot
        // pages and geometry of the new display.
        documentPagerAdapter = new DocumentPagerAdapter();
        viewPager.setAdapter(documentPagerAdapter);
        twinViewIndex = -1;
        currentViewIndex = getViewIndexForPage(pageIndex);
        // Setting the item does not necessarily fire onPageSelected, for example when the position
        // does not change, so the view-change handling is called directly.
        viewPager.setCurrentItem(toPagerPosition(currentViewIndex), false);
        onCurrentViewChanged();
    }

    private int computeDisplayedPagesCount() {
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            // In portrait there is always one page per view.
            return 1;
        }
        LandscapeMode landscapeMode = readerDataHolder.getLandscapeMode();
        if (landscapeMode == LandscapeMode.SINGLE_PAGE_ONLY) {
            return 1;
        }
        if (landscapeMode == LandscapeMode.DOUBLE_PAGE_ONLY) {
            return 2;
        }
        // Any other mode, including none, follows the user's single-page option.
        return isSinglePageInLandscapeActivated ? 1 : 2;
    }

    private int getViewCount() {
        // No core means no views, so the adapter shows nothing.
        return core == null ? 0 : core.countViews();
    }

    /**
     * View holding the page: the page itself in single-page display; in double-page display 0 for
     * the first page, then (page + 1) / 2.
     */
    private int getViewIndexForPage(int pageIndex) {
        // The page is clamped to the document first. In double-page display, page 0 gives view 0,
        // pages 1 and 2 give view 1, and pages 3 and 4 give view 2. With 10 pages, page 12 is
        // clamped to 9 and gives view 5.
        int clampedPageIndex = Math.max(0, Math.min(readerDataHolder.getDocumentPagesCount() - 1, pageIndex));
        int viewIndex = core.getDisplayedPagesCount() == 2 ? (clampedPageIndex + 1) / 2 : clampedPageIndex;
        // Also clamped to the view count. When there are no views, min(-1, v) and then max(0, …)
        // give 0.
        return Math.max(0, Math.min(getViewCount() - 1, viewIndex));
    }

    /**
     * Right to left, the first view is the last pager item, so the next view comes from the left.
     */
    private int toPagerPosition(int viewIndex) {
        // With 5 views inverted, view 0 is position 4 and view 4 is position 0. The mapping is its
        // own inverse, so toViewIndex uses the same formula.
        return core.isReadingInverted() ? getViewCount() - 1 - viewIndex : viewIndex;
    }

    private int toViewIndex(int pagerPosition) {
        return core.isReadingInverted() ? getViewCount() - 1 - pagerPosition : pagerPosition;
    }

    /**
     * @return the pages of a view, in slot order (left to right), without the empty slots
     */
    private List<Integer> getPagesOfView(int viewIndex) {
        List<Integer> pageIndexList = new ArrayList<>();
        // The data holder gives one entry per slot; negative entries mark empty slots and are left
        // out.
        for (int pageIndex : readerDataHolder.convertViewIndexToPageIndex(viewIndex)) {
            if (pageIndex >= 0) {
                pageIndexList.add(pageIndex);
            }
        }
        return pageIndexList;
    }

    /**
     * @return the pages shown (one, or the two of a spread); empty before the views exist
     */
    public List<Integer> getCurrentPageIndexList() {
        if (core == null || viewPager == null) {
            // No views yet, or no core.
            return new ArrayList<>();
        }
        return getPagesOfView(currentViewIndex);
    }

    /**
     * @return the first page shown (in reading order for a spread)
     */
    public int getCurrentPageIndex() {
        List<Integer> pageIndexList = getCurrentPageIndexList();
        if (pageIndexList.isEmpty()) {
            // Nothing is shown, so the page waiting to be shown is reported instead.
            return pendingPageIndex;
        }
        // Slots run left to right, so in inverted reading the page read first is the rightmost
        // one. A spread with slots [3, 4] reports 4.
        return core.isReadingInverted() ? pageIndexList.get(pageIndexList.size() - 1) : pageIndexList.get(0);
    }

    /**
     * Shows the view holding the page; the page left is kept in the previous-page history.
     */
    public void goToPage(int pageIndex) {
        goToPage(pageIndex, true);
    }

    /**
     * Shows the view holding the page.
     *
     * @param addToHistory true to keep the page left in the previous-page history
     */
    public void goToPage(int pageIndex, boolean addToHistory) {
        // Out-of-range pages are ignored here, whereas getViewIndexForPage would clamp them.
        if (core == null || viewPager == null || pageIndex < 0 || pageIndex >= readerDataHolder.getDocumentPagesCount()) {
            return;
        }
        int viewIndex = getViewIndexForPage(pageIndex);
        if (viewIndex == currentViewIndex) {
            // A page of the spread already shown changes nothing and adds no history entry.
            return;
        }
        if (addToHistory) {
            // The page being left is pushed before the move.
            readerDataHolder.pushPageIndexToStack(getCurrentPageIndex());
            updatePreviousPageButton();
        }
        // currentViewIndex is not set here; onPageSelected converts the position and updates it.
        viewPager.setCurrentItem(toPagerPosition(viewIndex), false);
    }

    /**
     * Goes back to the last page of the previous-page history, if any.
     */
    public void goToPreviousPageInHistory() {
        int previousPageIndex = readerDataHolder.popLastPageIndexFromStack();
        // A negative value is taken to mean the history was empty.
        if (previousPageIndex >= 0) {
            // false, so going back does not push the page being left onto the history again.
            goToPage(previousPageIndex, false);
        }
        // Refreshed even when nothing was popped, so the button follows the history state.
        updatePreviousPageButton();
    }

    private void updatePreviousPageButton() {
        ReaderParentLayout readerParentLayout = getReaderParentLayout();
        if (readerParentLayout != null) {
            readerParentLayout.setPreviousPageImageViewShown(readerDataHolder.doPreviousPageButtonShouldBeDisplayed());
        }
    }

    private ReaderParentLayout getReaderParentLayout() {
        // Null when the fragment has no activity, or when the activity's layout has no such view.
        return getActivity() == null ? null : getActivity().findViewById(R.id.reader_parent_layout);
    }

    private final ViewPager.SimpleOnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // The pager reports positions, which are converted back to view indexes.
            currentViewIndex = toViewIndex(position);
            onCurrentViewChanged();
        }
    };

    private void onCurrentViewChanged() {
        // No views exist yet.
        if (documentPagerAdapter == null) {
            return;
        }
        // Views left behind go back to their first zoom.
        for (int index = 0; index < documentPagerAdapter.spreadViews.size(); index++) {
            SpreadView spreadView = documentPagerAdapter.spreadViews.valueAt(index);
            if (spreadView.viewIndex != currentViewIndex) {
                spreadView.resetZoom();
            }
        }
        // Every change of view refreshes the history button and the twin view.
        updatePreviousPageButton();
        updateTwinView();
    }

    private SpreadView getCurrentSpreadView() {
        // Views are stored by pager position, hence the conversion. The result is null while the
        // current view is not instantiated.
        return documentPagerAdapter == null ? null : documentPagerAdapter.spreadViews.get(toPagerPosition(currentViewIndex));
    }

    // MARK: - Display options

    public boolean isNightModeActivated() {
        return isNightModeActivated;
    }

    /**
     * Night mode shows the pages with inverted colours.
     *
     * @param animated true to fade the views in with the new colours
     */
    public void setNightModeActivated(boolean activated, boolean animated) {
        // The flag is stored even when no views exist; each SpreadView reads it in onDraw, so
        // views created later follow it too.
        isNightModeActivated = activated;
        if (documentPagerAdapter == null) {
            return;
        }
        for (int index = 0; index < documentPagerAdapter.spreadViews.size(); index++) {
            SpreadView spreadView = documentPagerAdapter.spreadViews.valueAt(index);
            // onDraw picks the inverting paint from the flag, so a redraw is enough.
            spreadView.invalidate();
            if (animated) {
                // Each view is made transparent and then faded back to opaque.
                spreadView.setAlpha(0f);
                spreadView.animate().alpha(1f).setDuration(NIGHT_MODE_ANIMATION_DURATION);
            }
        }
    }

    public boolean isTwinViewEnabled() {
        return isTwinViewEnabled;
    }

    /**
     * When enabled, the twin view is shown while the current view is zoomed in.
     */
    public void setTwinViewEnabled(boolean enabled) {
        isTwinViewEnabled = enabled;
        // -1 makes updateTwinView load the bitmap again.
        twinViewIndex = -1;
        updateTwinView();
    }

    /**
     * @return true when the issue lets the user choose between one and two pages in landscape
     */
    public boolean isSinglePageModeAvailable() {
        LandscapeMode landscapeMode = readerDataHolder.getLandscapeMode();
        // A missing landscape mode counts as letting the user choose, the same fallback
        // computeDisplayedPagesCount uses.
        return landscapeMode == null || landscapeMode == LandscapeMode.ALL_AVAILABLE;
    }

    public boolean isSinglePageInLandscapeActivated() {
        return isSinglePageInLandscapeActivated;
    }

    /**
     * Sets the single-page option of landscape and rebuilds the views.
     *
     * @param keepCurrentPage true to stay on the current page, false to go back to the first one
     */
    public void toggleSinglePageMode(boolean keepCurrentPage, boolean activated) {
        // Stored before the pager check, so a reloadViews run later in onViewCreated uses it.
        isSinglePageInLandscapeActivated = activated;
        if (viewPager == null) {
            return;
        }
        // Without keepCurrentPage the views are rebuilt on page 0.
        reloadViews(keepCurrentPage ? getCurrentPageIndex() : 0);
    }

    // MARK: - Search hits

    /**
     * Highlights rectangles on a page.
     *
     * @param hits rectangles in PDF points, origin at the page's top-left corner
     */
    public void setSearchHits(int pageIndex, RectF[] hits) {
        // Replaces any earlier hits for that page; a null array draws nothing for it.
        searchHits.put(pageIndex, hits);
        // Every live view is redrawn, whichever of them shows the page.
        invalidateSpreadViews();
    }

    public void clearSearchHits() {
        searchHits.clear();
        invalidateSpreadViews();
    }

    private void invalidateSpreadViews() {
        if (documentPagerAdapter == null) {
            return;
        }
        for (int index = 0; index < documentPagerAdapter.spreadViews.size(); index++) {
            documentPagerAdapter.spreadViews.valueAt(index).invalidate();
        }
    }

    // MARK: - Twin view

    private void updateTwinView() {
        ReaderParentLayout readerParentLayout = getReaderParentLayout();
        if (readerParentLayout == null) {
            return;
        }
        SpreadView spreadView = getCurrentSpreadView();
        // The twin view is hidden when it is disabled, when no current view exists, or when the
        // content fits in the view within a one-pixel tolerance.
        if (!isTwinViewEnabled || spreadView == null || !spreadView.isContentLargerThanView()) {
            readerParentLayout.setTwinViewShown(false);
            return;
        }

        // The bitmap is reloaded only when the view has changed or twinViewIndex was reset.
        // Otherwise only the visible rectangle below is updated, which happens on every move.
        if (twinViewIndex != currentViewIndex) {
            twinViewIndex = currentViewIndex;
            final int requestedViewIndex = currentViewIndex;
            // The base render shows at once, and the thumbnail replaces it when it arrives.
            if (spreadView.baseBitmap != null) {
                readerParentLayout.setTwinViewBitmap(spreadView.baseBitmap);
            }
            if (cachedThumbnailFetcher != null) {
                cachedThumbnailFetcher.loadBitmapForViewAtIndex(requestedViewIndex, thumbnailWidth, bitmap -> {
                    ReaderParentLayout parentLayout = getReaderParentLayout();
                    // The thumbnail may arrive after the view has changed or the fragment has left
                    // its activity, so it is applied only if it still belongs to the view being
                    // shown.
                    if (parentLayout != null && twinViewIndex == requestedViewIndex) {
                        parentLayout.setTwinViewBitmap(bitmap);
                    }
                });
            }
        }
        // The rectangle is in fractions of the content, which is the form getVisibleRelativeRect
        // returns.
        readerParentLayout.drawVisibleRectangleOnJoystickView(spreadView.getVisibleRelativeRect());
        readerParentLayout.setTwinViewShown(true);
    }

    /**
     * The twin view reports a point in fractions of the content; the current view centres on it,
     * and centerOn clamps the position and schedules a detail render.
     */
    private final TwinView.TwinViewCallback twinViewCallback = (relativeCenterX, relativeCenterY) -> {
        SpreadView spreadView = getCurrentSpreadView();
        if (spreadView != null) {
            spreadView.centerOn(relativeCenterX, relativeCenterY);
        }
    };

    // MARK: - Links

    private void onLinkClicked(DocumentPage.PageLink pageLink) {
        // Link types other than URL and PAGE are ignored.
        if (pageLink.type == DocumentPage.LinkType.URL) {
            Utils.openWebPageInBrowser(requireContext(), pageLink.url);
        } else if (pageLink.type == DocumentPage.LinkType.PAGE) {
            // A page link goes through goToPage with history, so the previous-page button can
            // return.
            goToPage(pageLink.targetPageIndex);
        }
    }

    // MARK: - Pager adapter

    private class DocumentPagerAdapter extends PagerAdapter {
        /**
         * Live views by pager position.
         */
        private final SparseArray<SpreadView> spreadViews = new SparseArray<>();

        @Override
        public int getCount() {
            // The same count that getViewIndexForPage and toPagerPosition clamp against.
            return getViewCount();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Each item is built new with the view index of its position, so rendering starts from
            // scratch.
            SpreadView spreadView = new SpreadView(container.getContext(), toViewIndex(position));
            container.addView(spreadView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Registered by position; view changes, invalidation and getCurrentSpreadView look
            // views up here.
            spreadViews.put(position, spreadView);
            return spreadView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            SpreadView spreadView = (SpreadView) object;
            // Released before removal. The generation bump drops pending detail results, and once
            // detached, base results are dropped by the isAttachedToWindow check.
            spreadView.release();
            container.removeView(spreadView);
            spreadViews.remove(position);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // The item object is the view itself.
            return view == object;
        }
    }

    // MARK: - View of one spread

    /**
     * Draws one view: its pages side by side, the page of an empty slot left blank. The content
     * (the spread at the current zoom) is placed at (contentLeft, contentTop) in the view; zoom 1
     * fits the whole spread in the view.
     */
    private class SpreadView extends View {
        /**
         * Fixed at creation; a new adapter is built whenever the page-to-view mapping changes.
         */
        private final int viewIndex;
        /**
         * Pages by slot, -1 for an empty slot.
         */
        private final List<Integer> slotPages;
        /**
         * Each slot's rectangle within the spread, in PDF points, computed once in the
         * constructor.
         */
        private final List<RectF> slotRectsInPoints = new ArrayList<>();
        /**
         * Spread size in PDF points; fitScale divides by these values.
         */
        private float spreadWidth;
        private float spreadHeight;
        /**
         * Pixels per point at zoom 1, when the whole spread fits. It stays 0 until onSizeChanged
         * sets it.
         */
        private float fitScale;
        /**
         * 1 in fit mode, or the zoom that fills the view in ASPECT_FILL mode; resetZoom and double
         * tap start from it.
         */
        private float initialZoom = 1f;
        private float zoom = 1f;
        /**
         * Position of the content's top-left corner in view pixels; negative while panned past the
         * edge.
         */
        private float contentLeft;
        private float contentTop;
        /**
         * Set once the view has a non-zero size; resetZoom, renderDetail and drawing wait for it.
         */
        private boolean isLaidOut;

        /**
         * Thumbnail drawn until the base render lands, and then cleared.
         */
        private Bitmap placeholderBitmap;
        /**
         * The spread rendered at the initial zoom. It is stretched over the content at any zoom
         * and also fills the twin view until the thumbnail loads.
         */
        private Bitmap baseBitmap;
        /**
         * Touched only on the main thread: filled by render results and cleared on reset or
         * release.
         */
        private final List<DetailPatch> detailPatches = new ArrayList<>();
        /**
         * Written on the main thread and read on the render thread, to skip detail work that has
         * been superseded.
         */
        private volatile int renderGeneration;

        private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Paint nightBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Paint pageBackgroundPaint = new Paint();
        private final Paint searchHitPaint = new Paint();
        private final Paint linkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF drawRect = new RectF();

        private final GestureDetector gestureDetector;
        private final ScaleGestureDetector scaleGestureDetector;
        private final OverScroller overScroller;
        /**
         * A single instance, so removeCallbacks can cancel the delayed render already pending.
         */
        private final Runnable detailRenderRunnable = this::renderDetail;

        SpreadView(Context context, int viewIndex) {
            super(context);
            this.viewIndex = viewIndex;
            this.slotPages = readerDataHolder.convertViewIndexToPageIndex(viewIndex);
            // Geometry needs only page sizes; the scale waits for onSizeChanged.
            computeSpreadGeometry();

            // Each colour channel becomes 255 minus its value while alpha is kept, so white paper
            // (255) draws as black (0).
            nightBitmapPaint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                    -1, 0, 0, 0, 255,
                    0, -1, 0, 0, 255,
                    0, 0, -1, 0, 255,
                    0, 0, 0, 1, 0})));
            searchHitPaint.setColor(ContextCompat.getColor(context, R.color.reader_search_highlight));
            linkPaint.setStyle(Paint.Style.STROKE);
            // Link outlines are 2 dp wide whatever the zoom.
            linkPaint.setStrokeWidth(Utils.convertDpToPx(context, 2));

            gestureDetector = new GestureDetector(context, gestureListener);
            scaleGestureDetector = new ScaleGestureDetector(context, scaleGestureListener);
            overScroller = new OverScroller(context);

            // onDraw prefers baseBitmap, so a thumbnail that arrives after the base render stays
            // hidden.
            if (cachedThumbnailFetcher != null) {
                cachedThumbnailFetcher.loadBitmapForViewAtIndex(viewIndex, thumbnailWidth, bitmap -> {
                    placeholderBitmap = bitmap;
                    invalidate();
                });
            }
        }

        /**
         * The spread is as high as its highest page; an empty slot is as wide as the other page.
         */
        private void computeSpreadGeometry() {
            // knownSize ends up as the size of the last slot that has a page.
            List<PointF> slotSizes = new ArrayList<>();
            PointF knownSize = null;
            for (int pageIndex : slotPages) {
                PointF size = pageIndex >= 0 ? core.getPageSize(pageIndex) : null;
                slotSizes.add(size);
                if (size != null) {
                    knownSize = size;
                }
            }
            if (knownSize == null) {
                // No slot has a page, so a 1×1 point size keeps the spread from having zero size.
                knownSize = new PointF(1, 1);
            }
            spreadWidth = 0;
            spreadHeight = 0;
            for (int slot = 0; slot < slotSizes.size(); slot++) {
                if (slotSizes.get(slot) == null) {
                    // An empty slot takes the known page size. Slots [-1, 5] with page 5 at
                    // 595×842 points give a spread of 1190×842, slot 0 at (0, 0, 595, 842) and
                    // slot 1 at (595, 0, 1190, 842).
                    slotSizes.set(slot, knownSize);
                }
                spreadWidth += slotSizes.get(slot).x;
                spreadHeight = Math.max(spreadHeight, slotSizes.get(slot).y);
            }
            float left = 0;
            for (PointF size : slotSizes) {
                // Shorter pages are centred vertically; pages 800 and 900 points high put the
                // shorter one at top 50.
                float top = (spreadHeight - size.y) / 2;
                slotRectsInPoints.add(new RectF(left, top, left + size.x, top + size.y));
                left += size.x;
            }
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // A zero size leaves the view not laid out, so nothing is scaled or rendered yet.
            if (width == 0 || height == 0) {
                return;
            }
            // A 1080×1920 view and a 1190×842 point spread give min(0.907, 2.28) = 0.907 pixels
            // per point.
            fitScale = Math.min(width / spreadWidth, height / spreadHeight);
            // With the same sizes, ASPECT_FILL gives 2.28 / 0.907 ≈ 2.51, which fills the height
            // and lets the width overflow.
            initialZoom = readerDataHolder.getPageScaleMode() == PageScaleMode.ASPECT_FILL
                    ? Math.max(width / spreadWidth, height / spreadHeight) / fitScale
                    : 1f;
            // Set before resetZoom, which returns early while it is false.
            isLaidOut = true;
            resetZoom();
            // Every size change renders the base again at the new scale.
            renderBase();
        }

        // MARK: - Geometry

        private float getScale() {
            // Pixels per PDF point at the current zoom.
            return fitScale * zoom;
        }

        private float getContentWidth() {
            return spreadWidth * getScale();
        }

        private float getContentHeight() {
            return spreadHeight * getScale();
        }

        /**
         * Centres the content when it is smaller than the view, otherwise keeps the view covered.
         */
        private void clampContentPosition() {
            float contentWidth = getContentWidth();
            float contentHeight = getContentHeight();
            // Content 2000 px wide in a 1080 px view keeps contentLeft within [-920, 0]; content
            // 800 px wide is centred at 140.
            contentLeft = contentWidth <= getWidth()
                    ? (getWidth() - contentWidth) / 2
                    : Math.max(getWidth() - contentWidth, Math.min(0, contentLeft));
            contentTop = contentHeight <= getHeight()
                    ? (getHeight() - contentHeight) / 2
                    : Math.max(getHeight() - contentHeight, Math.min(0, contentTop));
        }

        void resetZoom() {
            if (!isLaidOut) {
                return;
            }
            // Stops a running fling, which would otherwise keep moving the content after the
            // reset.
            overScroller.forceFinished(true);
            zoom = initialZoom;
            contentLeft = (getWidth() - getContentWidth()) / 2;
            contentTop = (getHeight() - getContentHeight()) / 2;
            clampContentPosition();
            // Superseded detail renders are dropped, and patches drawn at the old zoom are
            // cleared.
            renderGeneration++;
            detailPatches.clear();
            invalidate();
        }

        boolean isContentLargerThanView() {
            // The one-pixel tolerance keeps rounding from counting as zoomed in.
            return isLaidOut && (getContentWidth() > getWidth() + 1 || getContentHeight() > getHeight() + 1);
        }

        /**
         * @return the visible part of the content in fractions of its width and height
         */
        RectF getVisibleRelativeRect() {
            float contentWidth = getContentWidth();
            float contentHeight = getContentHeight();
            // Content 2000×3000 at (-500, -1000) in a 1000×1500 view gives (0.25, 0.333, 0.75,
            // 0.833). Content smaller than the view gives 0 to 1.
            return new RectF(
                    Math.max(0, -contentLeft) / contentWidth,
                    Math.max(0, -contentTop) / contentHeight,
                    Math.min(contentWidth, getWidth() - contentLeft) / contentWidth,
                    Math.min(contentHeight, getHeight() - contentTop) / contentHeight);
        }

        void centerOn(float relativeX, float relativeY) {
            // Puts the given fraction of the content at the view's centre; onViewportChanged
            // clamps the result.
            contentLeft = getWidth() / 2f - relativeX * getContentWidth();
            contentTop = getHeight() / 2f - relativeY * getContentHeight();
            onViewportChanged(true);
        }

        private void zoomTo(float newZoom, float focusX, float focusY) {
            // The minimum is min(1, initialZoom), so a filled view can still be zoomed out until
            // it fits. With initialZoom 2.51 the range is 1 to 10.04.
            float minimumZoom = Math.min(1f, initialZoom);
            float clampedZoom = Math.max(minimumZoom, Math.min(MAX_ZOOM * Math.max(1f, initialZoom), newZoom));
            float ratio = clampedZoom / zoom;
            // Keeps the point under the focus fixed: focus 500, contentLeft 0 and ratio 2 give
            // contentLeft -500. Nothing is clamped here; callers follow with onViewportChanged.
            contentLeft = focusX - (focusX - contentLeft) * ratio;
            contentTop = focusY - (focusY - contentTop) * ratio;
            zoom = clampedZoom;
        }

        /**
         * After a move or a zoom: keeps the content in place, redraws, updates the twin view and,
         * when asked, renders the visible part again once the gesture has rested.
         */
        private void onViewportChanged(boolean renderDetailLater) {
            clampContentPosition();
            invalidate();
            // Only the current view drives the twin view.
            if (viewIndex == currentViewIndex) {
                updateTwinView();
            }
            // Any pending detail render is cancelled first; during a drag none is posted, and the
            // render waits until the gesture ends.
            mainHandler.removeCallbacks(detailRenderRunnable);
            if (renderDetailLater) {
                mainHandler.postDelayed(detailRenderRunnable, DETAIL_RENDER_DELAY);
            }
        }

        /**
         * @return the slot's page area in view pixels
         */
        private RectF getSlotRectInView(int slot) {
            RectF slotRect = slotRectsInPoints.get(slot);
            float scale = getScale();
            // A slot at 595 points with scale 2 and contentLeft -100 starts at 1090 px.
            return new RectF(contentLeft + slotRect.left * scale, contentTop + slotRect.top * scale,
                    contentLeft + slotRect.right * scale, contentTop + slotRect.bottom * scale);
        }

        // MARK: - Rendering

        /**
         * Renders the whole spread at the first zoom.
         */
        private void renderBase() {
            // Sizes are computed on the main thread from the current geometry. A 1190×842 spread
            // at 0.907 gives a 1079×764 bitmap.
            final float baseScale = fitScale * initialZoom;
            final int bitmapWidth = Math.max(1, Math.round(spreadWidth * baseScale));
            final int bitmapHeight = Math.max(1, Math.round(spreadHeight * baseScale));
            // A base render is never dropped by generation changes, only when the view is no
            // longer attached.
            submitRender(() -> {
                Bitmap spreadBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(spreadBitmap);
                // White background, so empty slots render as blank paper.
                canvas.drawColor(Color.WHITE);
                for (int slot = 0; slot < slotPages.size(); slot++) {
                    int pageIndex = slotPages.get(slot);
                    if (pageIndex < 0) {
                        continue;
                    }
                    RectF slotRect = slotRectsInPoints.get(slot);
                    int pageWidth = Math.max(1, Math.round(slotRect.width() * baseScale));
                    int pageHeight = Math.max(1, Math.round(slotRect.height() * baseScale));
                    Bitmap pageBitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
                    // The whole page is drawn at its own size, from offset (0, 0), as renderDetail
                    // does with a patch offset.
                    core.drawPage(pageBitmap, pageIndex, pageWidth, pageHeight, 0, 0);
                    canvas.drawBitmap(pageBitmap, slotRect.left * baseScale, slotRect.top * baseScale, null);
                    // The page bitmap is freed once it has been copied into the spread bitmap.
                    pageBitmap.recycle();
                }
                return () -> {
                    baseBitmap = spreadBitmap;
                    // The placeholder is no longer needed once the base bitmap exists.
                    placeholderBitmap = null;
                    invalidate();
                    // If the twin view shows this view, resetting twinViewIndex makes
                    // updateTwinView set the new base and request the thumbnail again.
                    if (viewIndex == currentViewIndex && twinViewIndex == viewIndex) {
                        twinViewIndex = -1;
                        updateTwinView();
                    }
                };
            }, false);
        }

        /**
         * Renders the visible part of each page at the current zoom, when it is above the base's.
         */
        private void renderDetail() {
            if (!isLaidOut) {
                return;
            }
            final float scale = getScale();
            // Within 5 % of the base scale the base bitmap is sharp enough. With fitScale 0.907
            // and initialZoom 1 the threshold is 0.952, so zoom 1.04 renders no detail.
            if (scale <= fitScale * initialZoom * 1.05f) {
                // The bump also drops any detail render still in flight.
                renderGeneration++;
                detailPatches.clear();
                invalidate();
                return;
            }
            final float contentWidth = getContentWidth();
            final float contentHeight = getContentHeight();
            // The visible area is the view's own bounds.
            final RectF visibleRect = new RectF(0, 0, getWidth(), getHeight());
            final List<DetailRequest> detailRequests = new ArrayList<>();
            for (int slot = 0; slot < slotPages.size(); slot++) {
                int pageIndex = slotPages.get(slot);
                RectF pageRect = getSlotRectInView(slot);
                RectF patchRect = new RectF();
                // Empty slots, and pages entirely off-screen, where setIntersect returns false,
                // get no patch.
                if (pageIndex < 0 || !patchRect.setIntersect(pageRect, visibleRect)) {
                    continue;
                }
                DetailRequest detailRequest = new DetailRequest();
                detailRequest.pageIndex = pageIndex;
                // A page drawn at 2000×2800 px from (-500, -1000) in a 1080×1920 view gives patch
                // offset (500, 1000) and size 1080×1800 within that full-size page.
                detailRequest.pageWidth = Math.round(pageRect.width());
                detailRequest.pageHeight = Math.round(pageRect.height());
                detailRequest.patchX = Math.round(patchRect.left - pageRect.left);
                detailRequest.patchY = Math.round(patchRect.top - pageRect.top);
                detailRequest.patchWidth = Math.max(1, Math.round(patchRect.width()));
                detailRequest.patchHeight = Math.max(1, Math.round(patchRect.height()));
                // Stored as fractions of the content, so onDraw keeps the patch aligned after
                // later moves without rendering it again.
                detailRequest.relativeRect = new RectF(
                        (patchRect.left - contentLeft) / contentWidth, (patchRect.top - contentTop) / contentHeight,
                        (patchRect.right - contentLeft) / contentWidth, (patchRect.bottom - contentTop) / contentHeight);
                detailRequests.add(detailRequest);
            }

            // Submitted as a detail render, which takes a new generation.
            submitRender(() -> {
                final List<DetailPatch> newPatches = new ArrayList<>();
                for (DetailRequest detailRequest : detailRequests) {
                    Bitmap patchBitmap = Bitmap.createBitmap(detailRequest.patchWidth, detailRequest.patchHeight, Bitmap.Config.ARGB_8888);
                    core.drawPage(patchBitmap, detailRequest.pageIndex, detailRequest.pageWidth, detailRequest.pageHeight,
                            detailRequest.patchX, detailRequest.patchY);
                    newPatches.add(new DetailPatch(patchBitmap, detailRequest.relativeRect));
                }
                return () -> {
                    // The whole set of patches is replaced on the main thread.
                    detailPatches.clear();
                    detailPatches.addAll(newPatches);
                    invalidate();
                };
            }, true);
        }

        /**
         * Runs the render on the render thread and its result on the main thread, unless a newer
         * render of the same kind (detail) was asked meanwhile or the view was released.
         */
        private void submitRender(RenderTask renderTask, boolean isDetail) {
            // After onDestroy nothing is submitted.
            if (renderExecutor.isShutdown()) {
                return;
            }
            // A detail render takes a new generation; a base render only reads the current one and
            // never checks it.
            final int generation = isDetail ? ++renderGeneration : renderGeneration;
            try {
                renderExecutor.execute(() -> {
                    // Checked before rendering, so a superseded request still in the queue costs
                    // nothing.
                    if (isDetail && generation != renderGeneration) {
                        return;
                    }
                    // Runs on the render thread; only the returned Runnable touches the view.
                    final Runnable applyResult = renderTask.render();
                    mainHandler.post(() -> {
                        // Checked again on the main thread, because a move, a reset or release may
                        // have advanced the generation during the render.
                        if (isAttachedToWindow() && (!isDetail || generation == renderGeneration)) {
                            applyResult.run();
                        }
                    });
                });
            } catch (java.util.concurrent.RejectedExecutionException exception) {
                // execute can still reject the task if the executor shuts down after the
                // isShutdown check; the failure is only logged.
                exception.printStackTrace();
            }
        }

        void release() {
            // Pending detail results now carry a stale generation and will be dropped.
            renderGeneration++;
            mainHandler.removeCallbacks(detailRenderRunnable);
            overScroller.forceFinished(true);
            baseBitmap = null;
            placeholderBitmap = null;
            detailPatches.clear();
        }

        // MARK: - Drawing

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The reader background, or black in night mode.
            canvas.drawColor(isNightModeActivated ? Color.BLACK : ContextCompat.getColor(getContext(), R.color.reader_background));
            // Before a size is known, only the background is drawn.
            if (!isLaidOut) {
                return;
            }
            Paint paint = isNightModeActivated ? nightBitmapPaint : bitmapPaint;
            // Page areas are painted first, so a page shows as paper, or black in night mode,
            // until a bitmap arrives.
            pageBackgroundPaint.setColor(isNightModeActivated ? Color.BLACK : Color.WHITE);

            for (int slot = 0; slot < slotPages.size(); slot++) {
                if (slotPages.get(slot) >= 0) {
                    canvas.drawRect(getSlotRectInView(slot), pageBackgroundPaint);
                }
            }

            // The bitmap is stretched over the whole content rectangle, whatever its pixel size,
            // so a thumbnail or a lower-zoom base still lines up.
            drawRect.set(contentLeft, contentTop, contentLeft + getContentWidth(), contentTop + getContentHeight());
            Bitmap bitmap = baseBitmap != null ? baseBitmap : placeholderBitmap;
            if (bitmap != null && !bitmap.isRecycled()) {
                canvas.drawBitmap(bitmap, null, drawRect, paint);
            }
            // Patches go over the base, mapped from fractions to the current content rectangle,
            // with the same night filter.
            for (DetailPatch detailPatch : detailPatches) {
                RectF patchRect = new RectF(
                        contentLeft + detailPatch.relativeRect.left * getContentWidth(),
                        contentTop + detailPatch.relativeRect.top * getContentHeight(),
                        contentLeft + detailPatch.relativeRect.right * getContentWidth(),
                        contentTop + detailPatch.relativeRect.bottom * getContentHeight());
                canvas.drawBitmap(detailPatch.bitmap, null, patchRect, paint);
            }

            // Drawn last, above the page images.
            drawPageDecorations(canvas);
        }

        /**
         * Search hits and enrichment links, over the pages.
         */
        private void drawPageDecorations(Canvas canvas) {
            // Hits are in points, so they scale with the page: a hit 100 points from the left edge
            // at scale 2 starts 200 px into the page.
            float scale = getScale();
            int linksColor = readerDataHolder.getLinksColor();
            linkPaint.setColor(linksColor);
            for (int slot = 0; slot < slotPages.size(); slot++) {
                int pageIndex = slotPages.get(slot);
                if (pageIndex < 0) {
                    continue;
                }
                RectF pageRect = getSlotRectInView(slot);

                RectF[] hits = searchHits.get(pageIndex);
                if (hits != null) {
                    for (RectF hit : hits) {
                        drawRect.set(pageRect.left + hit.left * scale, pageRect.top + hit.top * scale,
                                pageRect.left + hit.right * scale, pageRect.top + hit.bottom * scale);
                        canvas.drawRect(drawRect, searchHitPaint);
                    }
                }

                // Link bounds are fractions of the page size, unlike hits, which are in points.
                DocumentPage documentPage = readerDataHolder.getDocumentPageAtIndex(pageIndex);
                // A fully transparent link colour hides the outlines, while onSingleTapConfirmed
                // still follows the links.
                if (documentPage != null && Color.alpha(linksColor) != 0) {
                    for (DocumentPage.PageLink pageLink : documentPage.getLinks()) {
                        drawRect.set(pageRect.left + pageLink.relativeBounds.left * pageRect.width(),
                                pageRect.top + pageLink.relativeBounds.top * pageRect.height(),
                                pageRect.left + pageLink.relativeBounds.right * pageRect.width(),
                                pageRect.top + pageLink.relativeBounds.bottom * pageRect.height());
                        canvas.drawRect(drawRect, linkPaint);
                    }
                }
            }
        }

        // MARK: - Touch

        /**
         * Lets the pager turn the view only once the zoomed content reaches its edge.
         */
        @Override
        public boolean canScrollHorizontally(int direction) {
            if (!isLaidOut) {
                return false;
            }
            // Positive direction means content is left further to the right. Content 2000 px wide
            // at -920 in a 1080 px view ends at 1080, within the 0.5 tolerance, so the pager takes
            // the swipe.
            if (direction > 0) {
                return contentLeft + getContentWidth() > getWidth() + 0.5f;
            }
            return contentLeft < -0.5f;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A second finger is down, so the parent is asked not to take the gesture.
            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && !readerDataHolder.isZoomingDisabled()) {
                // Two fingers: the zoom gesture, not a page turn.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            // With zooming disabled the scale detector gets no events, so pinching does nothing.
            if (!readerDataHolder.isZoomingDisabled()) {
                scaleGestureDetector.onTouchEvent(event);
            }
            gestureDetector.onTouchEvent(event);
            // A finger lifted with no fling running schedules the detail render; a fling schedules
            // it from computeScroll when it ends.
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                if (overScroller.isFinished()) {
                    onViewportChanged(true);
                }
            }
            // Every event is consumed, so both detectors see each gesture from its first event.
            return true;
        }

        @Override
        public void computeScroll() {
            super.computeScroll();
            // Each fling step moves the content; only the last step schedules a detail render.
            if (overScroller.computeScrollOffset()) {
                contentLeft = overScroller.getCurrX();
                contentTop = overScroller.getCurrY();
                onViewportChanged(overScroller.isFinished());
                postInvalidateOnAnimation();
            }
        }

        private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                // A new touch stops a running fling.
                overScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent firstEvent, MotionEvent event, float distanceX, float distanceY) {
                // During a pinch the content is moved by zoomTo, not by scrolling.
                if (scaleGestureDetector.isInProgress()) {
                    return false;
                }
                // Distances are the previous position minus the new one, hence the subtraction;
                // onViewportChanged clamps the result.
                contentLeft -= distanceX;
                contentTop -= distanceY;
                // No detail render while dragging; lifting the finger schedules it.
                onViewportChanged(false);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent firstEvent, MotionEvent event, float velocityX, float velocityY) {
                // Content that fits the view does not fling.
                if (!isContentLargerThanView()) {
                    return false;
                }
                // For content 2000 px wide in a 1080 px view the bounds are -920 to 0; min and max
                // with the current position keep a position already out of bounds within the
                // range.
                int minimumLeft = (int) Math.min(contentLeft, getWidth() - getContentWidth());
                int minimumTop = (int) Math.min(contentTop, getHeight() - getContentHeight());
                overScroller.fling((int) contentLeft, (int) contentTop, (int) velocityX, (int) velocityY,
                        minimumLeft, (int) Math.max(contentLeft, 0), minimumTop, (int) Math.max(contentTop, 0));
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                if (readerDataHolder.isZoomingDisabled()) {
                    return false;
                }
                // More than 1 % above the initial zoom counts as zoomed in, so a double tap
                // resets.
                if (zoom > initialZoom * 1.01f) {
                    resetZoom();
                    onViewportChanged(true);
                } else {
                    // Zooms around the tap point; zoomTo clamps the result.
                    zoomTo(initialZoom * DOUBLE_TAP_ZOOM, event.getX(), event.getY());
                    onViewportChanged(true);
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                // The first page under the tap that has a link there handles it; empty slots are
                // skipped.
                for (int slot = 0; slot < slotPages.size(); slot++) {
                    int pageIndex = slotPages.get(slot);
                    RectF pageRect = getSlotRectInView(slot);
                    if (pageIndex < 0 || !pageRect.contains(event.getX(), event.getY())) {
                        continue;
                    }
                    DocumentPage documentPage = readerDataHolder.getDocumentPageAtIndex(pageIndex);
                    if (documentPage == null) {
                        // A page without data ends the search without trying the other slot.
                        return false;
                    }
                    // The tap is converted to fractions of the page, the same units as the link
                    // bounds.
                    DocumentPage.PageLink pageLink = documentPage.getLinkAtRelativePosition(
                            (event.getX() - pageRect.left) / pageRect.width(),
                            (event.getY() - pageRect.top) / pageRect.height());
                    if (pageLink != null) {
                        onLinkClicked(pageLink);
                        return true;
                    }
                }
                return false;
            }
        };

        private final ScaleGestureDetector.SimpleOnScaleGestureListener scaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is relative to the previous scale event, so it multiplies the current
                // zoom.
                zoomTo(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                onViewportChanged(false);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // The visible part is rendered again once the pinch has ended.
                onViewportChanged(true);
            }
        };
    }

    /**
     * Work of the render thread; returns what to do with the result on the main thread.
     */
    private interface RenderTask {
        Runnable render();
    }

    /**
     * Built on the main thread from the view state at request time, so the render thread reads
     * none of the fields that gestures keep changing.
     */
    private static class DetailRequest {
        private int pageIndex;
        private int pageWidth;
        private int pageHeight;
        private int patchX;
        private int patchY;
        private int patchWidth;
        private int patchHeight;
        /**
         * Fractions of the content, copied into the resulting DetailPatch.
         */
        private RectF relativeRect;
    }

    /**
     * A part of the content rendered at a higher zoom, placed in fractions of the content.
     */
    private static class DetailPatch {
        /**
         * Rendered at the zoom of its request, and drawn stretched over relativeRect at any later
         * zoom.
         */
        private final Bitmap bitmap;
        private final RectF relativeRect;

        private DetailPatch(Bitmap bitmap, RectF relativeRect) {
            this.bitmap = bitmap;
            this.relativeRect = relativeRect;
        }
    }
}
