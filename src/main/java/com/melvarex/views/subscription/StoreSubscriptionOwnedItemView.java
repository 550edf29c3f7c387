/*
 * Shows a card for a subscription the user already owns: its title, validity and content text. The
 * three text views are found by id in onFinishInflate and filled from a data holder in
 * fillViewWithData. Measuring and layout are left to MaterialCardView.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvarex.myguitarmag.R;
import com.google.android.material.card.MaterialCardView;

public class StoreSubscriptionOwnedItemView extends MaterialCardView {
	
	private TextView titleTextView;
	private TextView validityTextView;
	private TextView contentTextView;
	
	public StoreSubscriptionOwnedItemView(@NonNull Context context) {
		super(context);
	}
	
	public StoreSubscriptionOwnedItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}
	
	public StoreSubscriptionOwnedItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		this.titleTextView = this.findViewById(R.id.subscription_title_text_view);
		this.validityTextView = this.findViewById(R.id.subscription_validity_text_view);
		// The content text is shown in the view with id subscription_rubrics_text_view.
		this.contentTextView = this.findViewById(R.id.subscription_rubrics_text_view);
	}
	
	public void fillViewWithData(@NonNull final StoreSubscriptionOwnedItemViewAdapter storeSubscriptionOwnedItemViewAdapter) {
		this.titleTextView.setText(storeSubscriptionOwnedItemViewAdapter.title);
		this.validityTextView.setText(storeSubscriptionOwnedItemViewAdapter.validity);
		this.contentTextView.setText(storeSubscriptionOwnedItemViewAdapter.content);
	}
	
	/**
	 * This class declares its own title field, which hides the inherited one. fillViewWithData
	 * reads this class's title, so a value assigned through a
	 * StoreSubscriptionItemViewAdapter-typed reference is not displayed.
	 */
	public static class StoreSubscriptionOwnedItemViewAdapter extends StoreSubscriptionItemView.StoreSubscriptionItemViewAdapter {
		public String title;
		public String validity;
		public String content;
	}
	
	/**
	 * Extends the item holder so it can be used where that type is expected. On this holder, use
	 * getStoreSubscriptionOwnedItemView: the inherited getter casts to StoreSubscriptionItemView,
	 * which this card does not extend.
	 */
	public static class StoreSubscriptionOwnedItemViewHolder extends StoreSubscriptionItemView.StoreSubscriptionItemViewHolder {
		
		private final View storeSubscriptionOwnedItemView;
		
		public StoreSubscriptionOwnedItemViewHolder(View storeSubscriptionOwnedItemView) {
			super(storeSubscriptionOwnedItemView);
			this.storeSubscriptionOwnedItemView = storeSubscriptionOwnedItemView;
		}
		
		public StoreSubscriptionOwnedItemView getStoreSubscriptionOwnedItemView() {
			return (StoreSubscriptionOwnedItemView) this.storeSubscriptionOwnedItemView;
		}
	}
}
