/*
 * A pull-to-refresh wrapper around a grid of feed items. initView runs when inflation finishes and
 * builds the grid layout manager, optional spacing, click handling and an adapter that shares this
 * view's item list. updateAdaptersWithData refills that shared list in place and notifies the
 * adapter. Refresh pulls, item taps and comment taps go to a weakly held callback and are dropped
 * when none is set or it has been collected.
 */
package com.melvarex.views.rss;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvarex.adapters.RssFeedListVerticalAdapter;
import com.melvarex.helpers.RssCellStyleHelper;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.EqualSpacingItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RssFeedView extends SwipeRefreshLayout {

    public interface RssFeedViewCallback {
        void onListRefreshed();
        void onItemClickedAtIndex(int index);
        void onCommentsClickedAtIndex(int index);
    }

    private List<RssFeedItemViewAdapter> rssFeedItemViewAdaptersList;
    private RssFeedListVerticalAdapter rssFeedListVerticalAdapter;

    private WeakReference<RssFeedViewCallback> rssFeedViewCallbackWeakReference;

    public RssFeedView(Context context) {
        super(context);
    }

    public RssFeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    private void initView() {
        setOnRefreshListener(onRefreshListener);
        setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        boolean deviceIsATablet = getResources().getBoolean(R.bool.deviceIsATablet);
        boolean isInPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        recyclerView.setLayoutManager(setUpGridLayoutManager(deviceIsATablet, isInPortrait));
        final boolean isTabletInPortrait = deviceIsATablet && isInPortrait;
        // Tablets in portrait get no spacing decoration; every other configuration gets 10 dp of
        // equal spacing in grid mode.
        if (!isTabletInPortrait) {
            recyclerView.addItemDecoration(new EqualSpacingItemDecoration(Utils.convertDpToPx(getContext(), 10), EqualSpacingItemDecoration.GRID));
        }
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), onRecycledItemClickListener));

        // The adapter keeps this exact list instance, so later updates must change its contents
        // rather than replace the field.
        rssFeedItemViewAdaptersList = new ArrayList<>();
        rssFeedListVerticalAdapter = new RssFeedListVerticalAdapter(rssFeedItemViewAdaptersList, onCommentsClickListener);
        recyclerView.setAdapter(rssFeedListVerticalAdapter);

        rssFeedViewCallbackWeakReference = new WeakReference<>(null);
    }

    private GridLayoutManager setUpGridLayoutManager(final boolean deviceIsATablet, final boolean isInPortrait) {

      final int columnsCount = getResources().getInteger(R.integer.standard_number_of_columns);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), columnsCount);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                // On tablets in portrait, positions 0, 7, 14 and so on span the full row. With 2
                // columns, the six items between two of them fill three rows of two. Everywhere
                // else each item takes one column.
                if (deviceIsATablet && isInPortrait) {
                    if (position % 7 == 0) {
                        return columnsCount;
                    }
                }

                return 1;
            }
        });
        return gridLayoutManager;
    }

    public void setRssFeedViewCallback(RssFeedViewCallback rssFeedViewCallback) {
        this.rssFeedViewCallbackWeakReference = new WeakReference<>(rssFeedViewCallback);
    }

    public void updateAdaptersWithData(List<RssFeedItemViewAdapter> rssFeedItemViewAdaptersList, RssCellStyleHelper rssCellStyleHelper) {

        // Clearing and refilling keeps the list instance the adapter holds. The caller's items are
        // copied in, so later changes to the caller's own list are not seen until the next call.
        if (!this.rssFeedItemViewAdaptersList.isEmpty()) {
            this.rssFeedItemViewAdaptersList.clear();
        }

        // Set before notifyDataSetChanged so the rebound cells pick up the new style helper.
        rssFeedListVerticalAdapter.setRssCellStyleHelper(rssCellStyleHelper);
        this.rssFeedItemViewAdaptersList.addAll(rssFeedItemViewAdaptersList);
        rssFeedListVerticalAdapter.notifyDataSetChanged();
    }

    public void setListRefreshing(boolean refreshing) {
        setRefreshing(refreshing);
    }

    private final OnRefreshListener onRefreshListener = () -> {
        if (rssFeedViewCallbackWeakReference.get() != null) {
            rssFeedViewCallbackWeakReference.get().onListRefreshed();
        }
    };

    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {

        @Override
        public void onItemClick(View view, int position) {
            if (rssFeedViewCallbackWeakReference.get() != null) {
                rssFeedViewCallbackWeakReference.get().onItemClickedAtIndex(position);
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    };

    /**
     * The comment index is read from the tapped view's view_tag_key tag, which must hold a string
     * that parses as an integer.
     */
    private final OnClickListener onCommentsClickListener = v -> {
        if (rssFeedViewCallbackWeakReference.get() != null) {
            rssFeedViewCallbackWeakReference.get().onCommentsClickedAtIndex(Integer.parseInt(v.getTag(R.string.view_tag_key).toString()));
        }
    };
}
