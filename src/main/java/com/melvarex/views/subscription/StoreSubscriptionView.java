/*
 * Builds the subscription store screen: a collapsing toolbar, a StoreSubscriptionHeaderView and a
 * vertical RecyclerView of subscription cards. onFinishInflate wires everything once: toolbar
 * navigation and item taps go through a weakly held callback, and one list instance is shared with
 * the recycler adapter. fillViewWithData chooses between a single header image and three covers,
 * then refills that shared list in place. onMeasure sets the header's minimum height, which the
 * header uses as its own height.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.StoreSubscriptionRecyclerAdapter;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.EqualSpacingItemDecoration;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class StoreSubscriptionView extends CoordinatorLayout {
	
	private StoreSubscriptionHeaderView storeSubscriptionHeaderView;
	
	private WeakReference<StoreSubscriptionViewCallback> storeSubscriptionViewCallbackWeakReference;
	
	private StoreSubscriptionRecyclerAdapter storeSubscriptionRecyclerAdapter;
	private List<StoreSubscriptionItemView.StoreSubscriptionItemViewAdapter> storeSubscriptionItemViewAdapterList;
	
	public StoreSubscriptionView(@NonNull Context context) {
		super(context);
	}
	
	public StoreSubscriptionView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}
	
	public StoreSubscriptionView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		final CollapsingToolbarLayout collapsingToolbarLayout = this.findViewById(R.id.collapsing_toolbar);

		collapsingToolbarLayout.setTitle(this.getContext().getString(R.string.subscriptions_screen_title));
		// With a transparent expanded title, the title is only visible once the toolbar collapses.
		collapsingToolbarLayout.setExpandedTitleColor(this.getResources().getColor(android.R.color.transparent));
		
		final Toolbar toolbar = this.findViewById(R.id.toolbar);
		// Field initializers run before onFinishInflate can be called, so onClickListener is
		// already set here.
		toolbar.setNavigationOnClickListener(this.onClickListener);

		this.storeSubscriptionHeaderView = this.findViewById(R.id.header_view);
		
		final RecyclerView recyclerView = this.findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext(), RecyclerView.VERTICAL, false));
		// The 10dp spacing is converted to pixels once, at inflation time.
		recyclerView.addItemDecoration(new EqualSpacingItemDecoration(Utils.convertDpToPx(this.getContext(),10), LinearLayoutManager.VERTICAL));
		
		// The adapter keeps this same list, so later updates must change its contents rather than
		// replace the field.
		this.storeSubscriptionItemViewAdapterList = new ArrayList<>();
		this.storeSubscriptionRecyclerAdapter = new StoreSubscriptionRecyclerAdapter(this.storeSubscriptionItemViewAdapterList);
		
		recyclerView.setAdapter(this.storeSubscriptionRecyclerAdapter);
		recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this.getContext(),this.onRecycledItemClickListener));
		
		// A weak reference to null lets both listeners call get() safely before any callback is
		// registered.
		this.storeSubscriptionViewCallbackWeakReference = new WeakReference<>(null);
	}
	
	public void fillViewWithData(@NonNull final StoreSubscriptionViewAdapter storeSubscriptionViewAdapter, @NonNull final List<StoreSubscriptionItemView.StoreSubscriptionItemViewAdapter> storeSubscriptionItemViewAdapterList) {
		
		// A non-empty header URL takes priority. Otherwise all three covers are loaded with their
		// spare URLs and timestamps.
		if (!Utils.isEmptyString(storeSubscriptionViewAdapter.headerUrl)) {
			this.storeSubscriptionHeaderView.setHeaderImageUrl(storeSubscriptionViewAdapter.headerUrl);
		} else {
			this.storeSubscriptionHeaderView.setCover1Url(storeSubscriptionViewAdapter.coverUrl1, storeSubscriptionViewAdapter.coverSpareUrl1, storeSubscriptionViewAdapter.cover1Timestamp);
			this.storeSubscriptionHeaderView.setCover2Url(storeSubscriptionViewAdapter.coverUrl2, storeSubscriptionViewAdapter.coverSpareUrl2, storeSubscriptionViewAdapter.cover2Timestamp);
			this.storeSubscriptionHeaderView.setCover3Url(storeSubscriptionViewAdapter.coverUrl3, storeSubscriptionViewAdapter.coverSpareUrl3, storeSubscriptionViewAdapter.cover3Timestamp);
		}
		
		// The isEmpty check only skips an unneeded clear; after this step the list holds exactly
		// the new items.
		if (!this.storeSubscriptionItemViewAdapterList.isEmpty()) {
			this.storeSubscriptionItemViewAdapterList.clear();
		}
		
		this.storeSubscriptionItemViewAdapterList.addAll(storeSubscriptionItemViewAdapterList);
		// notifyDataSetChanged rebinds every row, because the whole list was replaced.
		storeSubscriptionRecyclerAdapter.notifyDataSetChanged();
	}
	
	public void setStoreSubscriptionViewCallback(@NonNull final StoreSubscriptionViewCallback storeSubscriptionViewCallback) {
		// The callback is held weakly, so the caller must keep its own strong reference, or clicks
		// are silently dropped once it is collected.
		this.storeSubscriptionViewCallbackWeakReference = new WeakReference<>(storeSubscriptionViewCallback);
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int maximumHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		// 0.381966... equals 1 - 1/φ. For 2000 px available, the header's minimum height is (int)
		// 763.93 = 763. It is set before super.onMeasure so the header reads it in this same pass.
		this.storeSubscriptionHeaderView.setMinimumHeight((int)(maximumHeight * 0.381966011231047));
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	public static class StoreSubscriptionViewAdapter {
		public String headerUrl;
		public String coverUrl1;
		public String coverSpareUrl1;
		public long cover1Timestamp;
		public String coverUrl2;
		public String coverSpareUrl2;
		public long cover2Timestamp;
		public String coverUrl3;
		public String coverSpareUrl3;
		public long cover3Timestamp;
		public int ownedItemCount;
	}
	
	public interface StoreSubscriptionViewCallback {
		void onBackButtonPressed();
		void onItemClickedAtIndex(int index);
	}
	
	private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
		@Override
		public void onItemClick(View childView, int index) {
			// Clicks are dropped when no callback is registered or the callback has been
			// collected. Otherwise the index is forwarded unchanged.
			if (StoreSubscriptionView.this.storeSubscriptionViewCallbackWeakReference.get() == null) {
				return;
			}
			
			StoreSubscriptionView.this.storeSubscriptionViewCallbackWeakReference.get().onItemClickedAtIndex(index);
		}

		@Override
		public void onItemLongClick(View childView, int index) {

		}
	};
	
	/**
	 * Toolbar navigation clicks map to onBackButtonPressed, with the same null check as item
	 * clicks.
	 */
	private final OnClickListener onClickListener = view -> {
		if (StoreSubscriptionView.this.storeSubscriptionViewCallbackWeakReference.get() == null) {
			return;
		}
		
		StoreSubscriptionView.this.storeSubscriptionViewCallbackWeakReference.get().onBackButtonPressed();
	};
}
