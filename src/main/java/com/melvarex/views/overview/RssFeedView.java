package com.melvarex.views.overview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.RssFeedListHorizontalAdapter;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.rss.RssFeedItemViewAdapter;
import com.melvarex.views.widget.EqualSpacingItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * RSS module of the home tab: the feed's title with a "plus" button, above one horizontal row of
 * news cards ({@link RssFeedItemView} through {@link RssFeedListHorizontalAdapter}). A tap on a
 * card reports its index in the list last given to {@link #setFeedItemViewAdapterList}; the plus
 * button reports the title. Built in code, so it inflates its children in every constructor.
 * <p>
 * Not the RSS tab's list, which is {@link com.melvarex.views.rss.RssFeedView}.
 */
public class RssFeedView extends LinearLayout {

    public interface RssFeedViewCallback {
        void onPlusButtonClicked(String rssName);

        void onItemClickedAtIndex(int idx);
    }

    private TextView titleTextView;
    private TextView plusButtonTextView;

    /**
     * The list shown by the recycler adapter, which holds this instance: it is only refilled in
     * place.
     */
    private List<RssFeedItemViewAdapter> rssFeedItemViewAdaptersList;
    private RssFeedListHorizontalAdapter rssFeedListHorizontalAdapter;

    /**
     * Held weakly, so the caller must keep its own reference for taps to be delivered.
     */
    private WeakReference<RssFeedViewCallback> rssFeedViewCallbackWeakReference;

    public RssFeedView(Context context) {
        super(context);
        initView();
    }

    public RssFeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public RssFeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.overview_rss_feed_layout, this, true);

        titleTextView = findViewById(R.id.title_text_view);
        plusButtonTextView = findViewById(R.id.plus_button);
        plusButtonTextView.setOnClickListener(onPlusButtonClickListener);

        // The row has a fixed height in the layout, which the cards take as theirs.
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.addItemDecoration(new EqualSpacingItemDecoration(Utils.convertDpToPx(getContext(), 10), EqualSpacingItemDecoration.HORIZONTAL));
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), onRecycledItemClickListener));

        rssFeedItemViewAdaptersList = new ArrayList<>();
        rssFeedListHorizontalAdapter = new RssFeedListHorizontalAdapter(rssFeedItemViewAdaptersList);
        recyclerView.setAdapter(rssFeedListHorizontalAdapter);

        rssFeedViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    public void setRssFeedViewCallback(RssFeedViewCallback rssFeedViewCallback) {
        rssFeedViewCallbackWeakReference = new WeakReference<>(rssFeedViewCallback);
    }

    /**
     * Replaces the cards. Card indexes are positions in this list.
     */
    public void setFeedItemViewAdapterList(List<RssFeedItemViewAdapter> rssFeedItemViewAdaptersList) {
        if (!this.rssFeedItemViewAdaptersList.isEmpty()) {
            this.rssFeedItemViewAdaptersList.clear();
        }

        this.rssFeedItemViewAdaptersList.addAll(rssFeedItemViewAdaptersList);
        rssFeedListHorizontalAdapter.notifyDataSetChanged();
    }

    private final OnClickListener onPlusButtonClickListener = view -> {
        if (rssFeedViewCallbackWeakReference.get() != null) {
            rssFeedViewCallbackWeakReference.get().onPlusButtonClicked(titleTextView.getText().toString());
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
}
