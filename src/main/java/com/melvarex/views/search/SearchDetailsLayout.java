package com.melvarex.views.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.melvarex.myguitarmag.R;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.views.cover.CoverLayerView;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * The search details screen of one issue: the issue header ({@link SearchDetailsHeaderView}:
 * cover, preview / main action / details buttons) above the row of pages that matched the search
 * ({@link SearchDetailsContentView}), under a see-through toolbar whose back button closes the
 * screen.
 * <p>
 * It is the root of {@code search_details_layout}. Like
 * {@link com.melvarex.views.cover.IssueDetailsLayout}, it hands out the cover views and buttons
 * that the cover delegate wires.
 */
public class SearchDetailsLayout extends CoordinatorLayout {

    /**
     * Implement this interface to communicate an event to the owner party.
     */
    public interface SearchDetailsLayoutCallback {

        void onBackButtonPressed();

        /**
         * @param index the index of the tapped page in the list given to fillViewWithData
         */
        void onItemClickedAtIndex(int index);
    }

    private SearchDetailsHeaderView searchDetailsHeaderView;
    private SearchDetailsContentView searchDetailsContentView;
    private WeakReference<SearchDetailsLayoutCallback> searchDetailsLayoutCallbackWeakReference;

    /**
     * Event on {@link Toolbar#setNavigationOnClickListener(OnClickListener)}
     */
    private final OnClickListener onBackClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (searchDetailsLayoutCallbackWeakReference.get() != null) {
                searchDetailsLayoutCallbackWeakReference.get().onBackButtonPressed();
            }
        }
    };

    /**
     * Event on a tap in the row of pages
     */
    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if (searchDetailsLayoutCallbackWeakReference.get() != null) {
                searchDetailsLayoutCallbackWeakReference.get().onItemClickedAtIndex(position);
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    };

    public SearchDetailsLayout(Context context) {
        super(context);
    }

    public SearchDetailsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchDetailsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(onBackClickListener);

        searchDetailsHeaderView = findViewById(R.id.search_details_header_view);
        searchDetailsContentView = findViewById(R.id.search_details_content_view);
        searchDetailsContentView.setOnRecycledItemClickListener(onRecycledItemClickListener);

        // An empty reference lets the listeners call get() before any callback has been
        // registered.
        searchDetailsLayoutCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Add a callback method
     *
     * @param callback the callback as {@link SearchDetailsLayoutCallback}
     */
    public void setSearchDetailsLayoutCallback(SearchDetailsLayoutCallback callback) {
        this.searchDetailsLayoutCallbackWeakReference = new WeakReference<>(callback);
    }

    /**
     * The details button callback, held weakly by the header.
     */
    public void setSearchDetailHeaderViewCallback(SearchDetailsHeaderView.SearchDetailHeaderViewCallback callback) {
        searchDetailsHeaderView.setSearchDetailHeaderViewCallback(callback);
    }

    /**
     * Fill the views with their corresponding data.
     *
     * @param headerViewAdapter the issue shown in the header
     * @param subtitle          the text of the banner above the pages, e.g. "3 pages found for ..."
     * @param itemViewAdapters  the matching pages, in the order of the callback's indexes
     */
    public void fillViewWithData(SearchDetailsHeaderView.SearchDetailsHeaderViewAdapter headerViewAdapter,
                                 String subtitle,
                                 List<SearchDetailsItemView.SearchDetailsItemViewAdapter> itemViewAdapters) {
        searchDetailsHeaderView.fillViewWithData(headerViewAdapter);
        searchDetailsContentView.fillViewWithData(subtitle, itemViewAdapters);
    }

    public ImageView getCoverImageView() {
        return searchDetailsHeaderView.getCoverImageView();
    }

    public CoverLayerView getCoverLayerView() {
        return searchDetailsHeaderView.getCoverLayerView();
    }

    public TextView getPreviewButtonTextView() {
        return searchDetailsHeaderView.getPreviewButtonTextView();
    }

    public TextView getMainActionButtonTextView() {
        return searchDetailsHeaderView.getMainActionButtonTextView();
    }
}
