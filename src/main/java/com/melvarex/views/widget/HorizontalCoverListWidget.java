package com.melvarex.views.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.IssuesHorizontalRecyclerAdapter;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.IssueCoverView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A title and a description above one horizontal row of {@link IssueCoverView} cells, optionally
 * ended by a "see more" ShortcutCoverView (through {@link IssuesHorizontalRecyclerAdapter}). It
 * is used for the rubric previews of the home tab (built in code) and for the extracts,
 * supplements and suggestions of the issue details (inflated from XML), so it inflates its own
 * children in every constructor.
 * <p>
 * Its height is its own: the texts plus a row whose height follows the width, whatever height the
 * parent offers. Taps report the widget's tag ({@code R.string.view_tag_key}) with the index of
 * the cover, or, for the "see more" cell, call {@link HorizontalCoverListCallback#onPlusButtonClicked}.
 * The cells get plain click listeners rather than a RecyclerItemClickListener, so the pause/play
 * button of a cover's layer keeps its own taps.
 */
public class HorizontalCoverListWidget extends ViewGroup {

    public interface HorizontalCoverListCallback {
        void onItemClickedAtIndex(String tag, int index);

        void onPlusButtonClicked(String tag);
    }

    private TextView titleTextView;
    private TextView descriptionTextView;
    private RecyclerView recyclerView;

    /**
     * The list shown by the recycler adapter, which holds this instance: it is only refilled in
     * place.
     */
    private List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList;
    private IssuesHorizontalRecyclerAdapter issuesHorizontalRecyclerAdapter;

    private HorizontalCoverListAdapter horizontalCoverListAdapter;

    private WeakReference<HorizontalCoverListCallback> horizontalCoverListCallbackWeakReference;

    public HorizontalCoverListWidget(Context context) {
        super(context);
        initView();
    }

    public HorizontalCoverListWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public HorizontalCoverListWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.horizontal_cover_list_layout, this, true);

        titleTextView = findViewById(R.id.title_text_view);
        descriptionTextView = findViewById(R.id.description_text_view);
        recyclerView = findViewById(R.id.recycler_view);

        // The row is always measured with exact sizes, which its items never change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        issueCoverViewAdaptersList = new ArrayList<>();
        issuesHorizontalRecyclerAdapter = new IssuesHorizontalRecyclerAdapter(issueCoverViewAdaptersList);
        recyclerView.setAdapter(issuesHorizontalRecyclerAdapter);
        recyclerView.addOnChildAttachStateChangeListener(onChildAttachStateChangeListener);

        // An empty reference, so taps can call get() before a callback is set.
        horizontalCoverListCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Held weakly: the caller keeps its own reference for as long as taps should be delivered.
     */
    public void setHorizontalCoverListCallback(HorizontalCoverListCallback horizontalCoverListCallback) {
        horizontalCoverListCallbackWeakReference = new WeakReference<>(horizontalCoverListCallback);
    }

    /**
     * Shows the adapter's texts (an empty one is hidden) and covers. The adapter is kept and
     * returned by {@link #getHorizontalCoverListAdapter()}; the covers are copied into the shown
     * list, so filling again with the same adapter after changing its list refreshes the row.
     */
    public void fillViewWithData(HorizontalCoverListAdapter horizontalCoverListAdapter) {
        this.horizontalCoverListAdapter = horizontalCoverListAdapter;

        titleTextView.setText(horizontalCoverListAdapter.title);
        titleTextView.setVisibility(Utils.isEmptyString(horizontalCoverListAdapter.title) ? GONE : VISIBLE);
        descriptionTextView.setText(horizontalCoverListAdapter.description);
        descriptionTextView.setVisibility(Utils.isEmptyString(horizontalCoverListAdapter.description) ? GONE : VISIBLE);

        if (!issueCoverViewAdaptersList.isEmpty()) {
            issueCoverViewAdaptersList.clear();
        }
        issueCoverViewAdaptersList.addAll(horizontalCoverListAdapter.getCoverViewAdaptersList());
        issuesHorizontalRecyclerAdapter.setShortcutViewShown(horizontalCoverListAdapter.isShortcutViewShown);
        issuesHorizontalRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * @return the adapter of the last fill, or null before the first one
     */
    public HorizontalCoverListAdapter getHorizontalCoverListAdapter() {
        return horizontalCoverListAdapter;
    }

    /**
     * Replaces the cover at index, in the shown list and in the kept adapter. Nothing is redrawn
     * until {@link #refreshCoverAtIndex(int)}, or until the cell is bound again.
     */
    public void updateViewAdapterAtIndex(IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter, int index) {
        issueCoverViewAdaptersList.set(index, issueCoverViewAdapter);
        horizontalCoverListAdapter.getCoverViewAdaptersList().set(index, issueCoverViewAdapter);
    }

    /**
     * @return the cover cell at index, or null when it is not laid out (scrolled away)
     */
    public IssueCoverView getCoverViewAtIndex(int index) {
        View view = recyclerView.getLayoutManager().findViewByPosition(index);
        return view instanceof IssueCoverView ? (IssueCoverView) view : null;
    }

    /**
     * Binds the cell at index again from the shown list. The row has no header, so the index is
     * the adapter position.
     */
    public void refreshCoverAtIndex(int index) {
        issuesHorizontalRecyclerAdapter.notifyItemChanged(index);
    }

    private final RecyclerView.OnChildAttachStateChangeListener onChildAttachStateChangeListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(@NonNull View view) {
            view.setOnClickListener(onItemClickListener);
        }

        @Override
        public void onChildViewDetachedFromWindow(@NonNull View view) {
        }
    };

    private final OnClickListener onItemClickListener = view -> {
        if (horizontalCoverListCallbackWeakReference.get() == null) {
            return;
        }

        int position = recyclerView.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        String tag = (String) getTag(R.string.view_tag_key);
        // The position just past the covers is the "see more" cell.
        if (position >= issueCoverViewAdaptersList.size()) {
            horizontalCoverListCallbackWeakReference.get().onPlusButtonClicked(tag);
        } else {
            horizontalCoverListCallbackWeakReference.get().onItemClickedAtIndex(tag, position);
        }
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int textWidth = width - 2 * Utils.convertDpToPx(getContext(), 15);

        int height = 0;
        if (titleTextView.getVisibility() == VISIBLE) {
            titleTextView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height += Utils.convertDpToPx(getContext(), 10) + titleTextView.getMeasuredHeight();
        }
        if (descriptionTextView.getVisibility() == VISIBLE) {
            descriptionTextView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height += Utils.convertDpToPx(getContext(), 5) + descriptionTextView.getMeasuredHeight();
        }
        // 10 dp between the texts and the row, when there are texts.
        if (height > 0) {
            height += Utils.convertDpToPx(getContext(), 10);
        }

        // As in SearchDetailsContentView: on tablets or in landscape, one grid column's width
        // times 1.545; otherwise width / 1.5. The cells are then row height / 1.618 wide, so a
        // 1080 px phone gets a 720 px row of 444 px cells.
        int recyclerViewHeight;
        if (getResources().getBoolean(R.bool.deviceIsATablet) || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            recyclerViewHeight = (int) (width / getResources().getInteger(R.integer.number_of_columns_for_issues) * 1.5450849719223825);
        } else {
            recyclerViewHeight = (int) (width / 1.5);
        }
        recyclerView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(recyclerViewHeight, MeasureSpec.EXACTLY));
        height += recyclerView.getMeasuredHeight();

        // The offered height is ignored, whatever its mode.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int textLeft = Utils.convertDpToPx(getContext(), 15);
        int currentTop = 0;

        if (titleTextView.getVisibility() == VISIBLE) {
            currentTop += Utils.convertDpToPx(getContext(), 10);
            titleTextView.layout(textLeft, currentTop, textLeft + titleTextView.getMeasuredWidth(),
                    currentTop + titleTextView.getMeasuredHeight());
            currentTop = titleTextView.getBottom();
        }
        if (descriptionTextView.getVisibility() == VISIBLE) {
            currentTop += Utils.convertDpToPx(getContext(), 5);
            descriptionTextView.layout(textLeft, currentTop, textLeft + descriptionTextView.getMeasuredWidth(),
                    currentTop + descriptionTextView.getMeasuredHeight());
            currentTop = descriptionTextView.getBottom();
        }
        if (currentTop > 0) {
            currentTop += Utils.convertDpToPx(getContext(), 10);
        }

        recyclerView.layout(0, currentTop, recyclerView.getMeasuredWidth(), currentTop + recyclerView.getMeasuredHeight());
    }

    /**
     * Data of the widget. The list returned by {@link #getCoverViewAdaptersList()} is the one
     * kept, so callers may change its entries and fill the widget again.
     * isShortcutViewShown adds the "see more" cell after the covers.
     */
    public static class HorizontalCoverListAdapter {
        public String title;
        public String description;
        public boolean isShortcutViewShown;

        private final List<IssueCoverView.IssueCoverViewAdapter> coverViewAdaptersList = new ArrayList<>();

        public void addCoverViewAdapter(IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter) {
            coverViewAdaptersList.add(issueCoverViewAdapter);
        }

        public List<IssueCoverView.IssueCoverViewAdapter> getCoverViewAdaptersList() {
            return coverViewAdaptersList;
        }
    }
}
