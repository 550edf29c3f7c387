package com.melvarex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.IssuesVerticalRecyclerAdapter;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.widget.EqualSpacingItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A grid of issue covers (rubric pages, library), with a loader row below the last cover while
 * more issues are being fetched. It is the same grid as
 * {@link com.melvarex.views.search.ContentSearchView} without the header row, so a cover's index
 * is also its adapter position.
 * <p>
 * It is built in code as well as from XML, so it inflates its own layout
 * ({@code contents_grid_layout}) in every constructor. The grid always takes the full size it is
 * offered.
 */
public class ContentsGridView extends ViewGroup {

    private List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList;

    private IssuesVerticalRecyclerAdapter issuesVerticalRecyclerAdapter;

    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;

    private WeakReference<ContentsListViewCallback> contentsListViewCallbackWeakReference;

    public ContentsGridView(Context context) {
        super(context);
        initView();
    }

    public ContentsGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ContentsGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.contents_grid_layout, this, true);

        recyclerView = findViewById(R.id.recycler_view);

        // This list is only ever filled in place (clear, addAll, set) and never reassigned,
        // because the adapter holds this same instance.
        issueCoverViewAdaptersList = new ArrayList<>();

        issuesVerticalRecyclerAdapter = new IssuesVerticalRecyclerAdapter(issueCoverViewAdaptersList);
        issuesVerticalRecyclerAdapter.setHeaderTextVisible(false);
        recyclerView.setAdapter(issuesVerticalRecyclerAdapter);

        setupRecyclerView();

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), onRecycledItemClickListener));
        recyclerView.addOnScrollListener(onScrollListener);

        // An empty reference means the host is never required to set a callback.
        contentsListViewCallbackWeakReference = new WeakReference<>(null);
    }

    private void setupRecyclerView() {
        final int columnsCount = getResources().getInteger(R.integer.number_of_columns_for_issues);
        layoutManager = new GridLayoutManager(getContext(), columnsCount);

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A cover takes one column; the loader row fills the whole row.
                return issuesVerticalRecyclerAdapter.getItemViewType(position) == IssuesVerticalRecyclerAdapter.VIEW_TYPE_COVER ? 1 : columnsCount;
            }
        });

        recyclerView.setLayoutManager(layoutManager);

        // space between items
        int spacing = Utils.computeSpacingForIssueGridView(getContext());
        EqualSpacingItemDecoration equalSpacingItemDecoration = new EqualSpacingItemDecoration(spacing, EqualSpacingItemDecoration.GRID);
        equalSpacingItemDecoration.setVerticalSpaceShrunk(true);
        recyclerView.addItemDecoration(equalSpacingItemDecoration);
    }

    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // No header: the adapter position is the cover index. A tap on the loader row gives
            // the list size, which the host ignores.
            if (contentsListViewCallbackWeakReference.get() != null) {
                contentsListViewCallbackWeakReference.get().onItemClickedAtIndex(position);
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    };

    /**
     * Reports the bottom of the grid once the last item is visible, unless the loader row is
     * already shown (a page is being fetched).
     */
    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (issuesVerticalRecyclerAdapter.isProgressViewShown() || contentsListViewCallbackWeakReference.get() == null) {
                // no needs to check for the bottom of the list if we are already loading more issues
                return;
            }

            int visibleItemCount = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();

            if ((layoutManager.findFirstVisibleItemPosition() + visibleItemCount) >= totalItemCount) {
                contentsListViewCallbackWeakReference.get().onScrollBottomReached();
            }
        }
    };

    public void setContentsListViewCallback(ContentsListViewCallback contentsListViewCallback) {
        contentsListViewCallbackWeakReference = new WeakReference<>(contentsListViewCallback);
    }

    /**
     * Shows or hides the loader row below the last cover (the whole grid's spinner while it is
     * still empty). While it is shown, the bottom of the grid is not reported.
     */
    public void setProgressShown(boolean isShown) {
        issuesVerticalRecyclerAdapter.setProgressViewShown(isShown);
        issuesVerticalRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * Refills in place so the adapter keeps seeing the shared list.
     */
    public void updateAdaptersWithData(List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdapters) {
        if (!issueCoverViewAdaptersList.isEmpty()) {
            issueCoverViewAdaptersList.clear();
        }
        issueCoverViewAdaptersList.addAll(issueCoverViewAdapters);
        issuesVerticalRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * Only swaps the list entry; position must be within 0..size-1. Nothing is redrawn until
     * {@link #refreshCoverAtIndex(int)}.
     */
    public void updateViewAdapterAtIndex(IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter, int position) {
        issueCoverViewAdaptersList.set(position, issueCoverViewAdapter);
    }

    public void refreshCoverAtIndex(int position) {
        issuesVerticalRecyclerAdapter.notifyItemChanged(position);
    }

    /**
     * @return the cover at that index, or null when it is not currently laid out
     */
    public IssueCoverView getCoverViewAtIndex(int position) {
        return (IssueCoverView) layoutManager.findViewByPosition(position);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        recyclerView.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );

        // This view always takes the full size it is offered, whatever the measure mode.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        recyclerView.layout(0, 0, recyclerView.getMeasuredWidth(), recyclerView.getMeasuredHeight());
    }

    public interface ContentsListViewCallback {
        void onScrollBottomReached();

        void onItemClickedAtIndex(int index);
    }
}
