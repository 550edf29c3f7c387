/*
 * Shows search results as a grid of issue covers, with a centered message text and a centered
 * progress spinner laid over the same area. onFinishInflate must run before any other method,
 * because it looks up the children and creates the list and adapter the other methods use. The
 * adapter keeps the same list instance this view exposes, so callers either mutate it through the
 * getter or update methods and then notify, or replace its contents with setViewAdapterList.
 * Adapter position 0 is a header, so list index i is adapter position i + 1 in every method that
 * converts between them. Taps and reaching the bottom while scrolling go to a callback held only
 * weakly.
 */
package com.melvarex.views.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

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

public class ContentSearchView extends ViewGroup {

    /**
     * The same instance is handed to the adapter, so its contents are what the grid shows; changes
     * to it appear only after a notify call.
     */
    private List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList;

    private IssuesVerticalRecyclerAdapter issuesVerticalRecyclerAdapter;

    private TextView messageTextView;

    private ProgressBar progressBar;

    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    /**
     * Held weakly so this view does not keep the callback's owner alive; get() may return null at
     * any time and every use checks for that.
     */
    private WeakReference<ContentSearchViewCallback> contentSearchViewCallbackWeakReference;

    public ContentSearchView(Context context) {
        super(context);
    }

    public ContentSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        messageTextView = findViewById(R.id.message_text_view);

        progressBar = findViewById(R.id.progress_bar);

        recyclerView = findViewById(R.id.recycler_view);

        issueCoverViewAdaptersList = new ArrayList<>();

        // the adapter shares the same list instance
        issuesVerticalRecyclerAdapter = new IssuesVerticalRecyclerAdapter(issueCoverViewAdaptersList);
        // Turning the header on puts it at adapter position 0, which is why clicks, refreshes and
        // view lookups shift indexes by one.
        issuesVerticalRecyclerAdapter.setHeaderTextVisible(true);
        recyclerView.setAdapter(issuesVerticalRecyclerAdapter);

        setupRecyclerView();

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), onRecycledItemClickListener));
        recyclerView.addOnScrollListener(onScrollListener);

        // A reference with a null referent lets the listeners call get() safely before
        // setContentSearchViewCallback has ever run.
        contentSearchViewCallbackWeakReference = new WeakReference<>(null);
    }

    private void setupRecyclerView() {

        final int columnsCount = getResources().getInteger(R.integer.number_of_columns_for_issues);
        layoutManager = new GridLayoutManager(getContext(), columnsCount);

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Covers take one column; the header and any other row type span the full width,
                // so with 3 columns the header fills a row and covers sit three per row.
                switch (issuesVerticalRecyclerAdapter.getItemViewType(position)) {
                    case IssuesVerticalRecyclerAdapter.VIEW_TYPE_COVER:
                        return 1;
                    default:
                        return columnsCount;
                }
            }
        });

        recyclerView.setLayoutManager(layoutManager);

        // space between items
        int spacing = Utils.computeSpacingForIssueGridView(getContext());
        // The decoration spaces grid items evenly using a spacing computed for the current
        // context.
        EqualSpacingItemDecoration equalSpacingItemDecoration = new EqualSpacingItemDecoration(spacing, EqualSpacingItemDecoration.GRID);
        equalSpacingItemDecoration.setVerticalSpaceShrunk(true);
        recyclerView.addItemDecoration(equalSpacingItemDecoration);
    }

    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // position 0 is the header
            if (position == 0) {
                return;
            }

            if (contentSearchViewCallbackWeakReference.get() != null) {
                // Converts the adapter position to a list index: tapping adapter position 3
                // reports index 2.
                contentSearchViewCallbackWeakReference.get().onSearchResultClickedAtIndex(position - 1);
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    };

    /**
     * Scroll listener used to know when the scroll has reached the bottom of the list
     */
    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // While the loading row is shown, or when no callback is set, the bottom check is
            // skipped so the callback is not asked repeatedly for more results.
            if (issuesVerticalRecyclerAdapter.isProgressViewShown() || contentSearchViewCallbackWeakReference.get() == null) {
                // no needs to check for the bottom of the list if we are already loading more results
                return;
            }

            int visibleItemCount = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();

            // The bottom counts as reached when the last child reaches the final item: first
            // visible 10 plus 8 children is 18, which meets a total of 18. The check repeats on
            // each scroll event until isProgressViewShown returns true, which
            // setMoreResultsLoaderShown(true) brings about.
            if ((layoutManager.findFirstVisibleItemPosition() + visibleItemCount) >= totalItemCount) {
                contentSearchViewCallbackWeakReference.get().onScrollBottomReached();
            }
        }
    };

    public void setContentSearchViewCallback(ContentSearchViewCallback contentSearchViewCallback) {
        contentSearchViewCallbackWeakReference = new WeakReference<>(contentSearchViewCallback);
    }

    public List<IssueCoverView.IssueCoverViewAdapter> getIssueCoverViewAdaptersList() {
        return issueCoverViewAdaptersList;
    }

    public void notifyAdaptersChanged() {
        issuesVerticalRecyclerAdapter.notifyDataSetChanged();
    }

    public void updateViewAdapterAtIndex(IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter, int position) {
        // Only replaces the element and does not notify; follow it with refreshCoverAtIndex for
        // the same index to redraw that cover.
        issueCoverViewAdaptersList.set(position, issueCoverViewAdapter);
    }

    public void refreshCoverAtIndex(int position) {
        // The adapter position counts the header at 0.
        issuesVerticalRecyclerAdapter.notifyItemChanged(position + 1);
    }

    public IssueCoverView getItemViewAtIndex(int position) {
        // The index is shifted past the header; findViewByPosition returns null when that item has
        // no laid-out view, for example when it is scrolled off screen.
        return (IssueCoverView) recyclerView.getLayoutManager().findViewByPosition(position + 1);
    }

    public void setRecyclerViewVisible(boolean isVisible) {
        recyclerView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void setHeaderText(String headerText) {
        issuesVerticalRecyclerAdapter.setHeaderText(headerText);
    }

    public void setSearchMessage(String searchMessage) {
        messageTextView.setText(searchMessage);
    }

    public void setSearchMessageVisibility(boolean isVisible) {
        messageTextView.setVisibility(isVisible ? VISIBLE : GONE);
    }

    public boolean isProgressBarVisible() {
        return progressBar.getVisibility() == VISIBLE;
    }

    public void setProgressBarVisibility(boolean isVisible) {
        progressBar.setVisibility(isVisible ? VISIBLE : GONE);
        // The message is always given the opposite visibility of the spinner, so calling this
        // overrides any earlier setSearchMessageVisibility.
        messageTextView.setVisibility(progressBar.getVisibility() == VISIBLE ? GONE : VISIBLE);
    }

    public void setMoreResultsLoaderShown(boolean isShown) {
        issuesVerticalRecyclerAdapter.setProgressViewShown(isShown);
        // A full refresh is used because showing or hiding the loading row changes the item count
        // as well as the contents.
        issuesVerticalRecyclerAdapter.notifyDataSetChanged();
    }

    public void setViewAdapterList(List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdapters) {
        // The elements are copied into the existing list instead of replacing the field, so the
        // adapter keeps seeing the same instance.
        if (!issueCoverViewAdaptersList.isEmpty()) {
            issueCoverViewAdaptersList.clear();
        }
        issueCoverViewAdaptersList.addAll(issueCoverViewAdapters);
        issuesVerticalRecyclerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The message may take at most nine tenths of the width and any height: with a width of
        // 1000 px it wraps within 900 px.
        messageTextView.measure(
                MeasureSpec.makeMeasureSpec(width * 9 / 10, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        // The spinner is always a 40 dp square, whatever size this view is given.
        progressBar.measure(
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 40), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 40), MeasureSpec.EXACTLY)
        );

        // The grid fills the whole view, so the message and spinner are laid out over it.
        recyclerView.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int measuredViewWidth = right - left;
        int measuredViewHeight = bottom - top;

        // Centers the spinner: a 1080 px wide view with a 120 px spinner gives a start of (1080 -
        // 120) / 2 = 480.
        int progressBarStart = (measuredViewWidth - progressBar.getMeasuredWidth()) / 2;
        int progressBarTop = (measuredViewHeight - progressBar.getMeasuredHeight()) / 2;
        int progressBarRight = progressBarStart + progressBar.getMeasuredWidth();
        int progressBarBottom = progressBarTop + progressBar.getMeasuredHeight();

        progressBar.layout(progressBarStart, progressBarTop, progressBarRight, progressBarBottom);

        // The message is centered at the same point as the spinner, so setProgressBarVisibility
        // keeps only one of the two visible.
        int messageTextViewStart = (measuredViewWidth - messageTextView.getMeasuredWidth()) / 2;
        int messageTextViewTop = (measuredViewHeight - messageTextView.getMeasuredHeight()) / 2;
        int messageTextViewRight = messageTextViewStart + messageTextView.getMeasuredWidth();
        int messageTextViewBottom = messageTextViewTop + messageTextView.getMeasuredHeight();

        messageTextView.layout(messageTextViewStart, messageTextViewTop, messageTextViewRight, messageTextViewBottom);

        // The grid starts at the view's top-left corner and takes its full measured size.
        int recyclerViewStart = 0;
        int recyclerViewTop = 0;
        int recyclerViewRight = recyclerViewStart + recyclerView.getMeasuredWidth();
        int recyclerViewBottom = recyclerViewTop + recyclerView.getMeasuredHeight();

        recyclerView.layout(recyclerViewStart, recyclerViewTop, recyclerViewRight, recyclerViewBottom);
    }

    public interface ContentSearchViewCallback {
        void onSearchResultClickedAtIndex(int index);

        void onScrollBottomReached();
    }
}
