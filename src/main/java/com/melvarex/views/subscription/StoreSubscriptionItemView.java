/*
 * Shows a card for one purchasable subscription: title, description, price and an optional
 * trial-period row with a separator. fillViewWithData copies an item holder's fields into the text
 * views and shows or hides the trial row. onMeasure and onLayout both check whether the trial text
 * is visible, so the row adds height and is positioned only when it is shown. Measuring and
 * placing children are done by hand here, with dp offsets converted to pixels. The nested classes
 * are the plain data holder and the RecyclerView holder used for these cards.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;
import com.google.android.material.card.MaterialCardView;

public class StoreSubscriptionItemView extends MaterialCardView {
	
	/**
	 * Divides the card width to get the description width.
	 */
	private final static double GOLDEN_RATIO = 1.6180339887;
	
	private TextView titleTextView;
	private TextView descriptionTextView;
	private TextView priceTextView;
	private View separatorLineView;
	private TextView trialPeriodTextView;
	
	public StoreSubscriptionItemView(@NonNull Context context) {
		super(context);
	}
	
	public StoreSubscriptionItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}
	
	public StoreSubscriptionItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		this.titleTextView = this.findViewById(R.id.title_text_view);
		this.descriptionTextView = this.findViewById(R.id.description_text_view);
		this.priceTextView = this.findViewById(R.id.price_text_view);
		this.separatorLineView = this.findViewById(R.id.separator_line_view);
		this.trialPeriodTextView = this.findViewById(R.id.trial_period_text_view);
	}
	
	public void fillViewWithData(@NonNull final StoreSubscriptionItemViewAdapter storeSubscriptionItemViewAdapter) {
		this.titleTextView.setText(storeSubscriptionItemViewAdapter.title);
		this.descriptionTextView.setText(storeSubscriptionItemViewAdapter.description);
		this.priceTextView.setText(storeSubscriptionItemViewAdapter.price);
		
		// The trial text is only set when the row is shown; a hidden row keeps its previous text.
		if (storeSubscriptionItemViewAdapter.isTrialPeriodVisible) {
			this.separatorLineView.setVisibility(View.VISIBLE);
			this.trialPeriodTextView.setVisibility(View.VISIBLE);
			this.trialPeriodTextView.setText(storeSubscriptionItemViewAdapter.trialPeriod);
		} else {
			this.separatorLineView.setVisibility(View.GONE);
			this.trialPeriodTextView.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		
		// Title and price are measured at their natural size, with no width limit.
		this.titleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// The description gets width divided by the golden ratio. For 1080 px, that is (int)
		// 667.47 = 667 px, and it wraps to fit.
		this.descriptionTextView.measure(MeasureSpec.makeMeasureSpec((int) (width / GOLDEN_RATIO), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		this.priceTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		
		// The 30dp covers the 10dp top offset, the 10dp gap between title and description, and
		// 10dp below the description. The price is not counted, because it sits beside the title.
		int measuredHeight = this.titleTextView.getMeasuredHeight() + this.descriptionTextView.getMeasuredHeight() + Utils.convertDpToPx(this.getContext(), 30);
		
		if (this.trialPeriodTextView.getVisibility() == View.VISIBLE) {
			// The separator is 90% of the card width and exactly 1dp tall.
			this.separatorLineView.measure(MeasureSpec.makeMeasureSpec(width * 9 / 10, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(this.getContext(), 1), MeasureSpec.EXACTLY));
			this.trialPeriodTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			
			// The 20dp is the two 10dp gaps: description to separator, and separator to trial
			// text.
			measuredHeight += this.trialPeriodTextView.getMeasuredHeight() + Utils.convertDpToPx(this.getContext(), 20);
		}
		
		// super.onMeasure is not called, so the card's own child measuring does not run. Only the
		// children measured here get sizes.
		this.setMeasuredDimension(width, measuredHeight);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int parentWidth = r - l;
		
		// The title is placed 10dp in from the left and 10dp down from the top.
		final int titleLayoutLeft = Utils.convertDpToPx(this.getContext(), 10);
		final int titleLayoutTop = Utils.convertDpToPx(this.getContext(), 10);
		final int titleLayoutRight = titleLayoutLeft + this.titleTextView.getMeasuredWidth();
		final int titleLayoutBottom = titleLayoutTop + this.titleTextView.getMeasuredHeight();
		
		this.titleTextView.layout(titleLayoutLeft, titleLayoutTop, titleLayoutRight, titleLayoutBottom);
		
		final int descriptionLayoutLeft = this.titleTextView.getLeft();
		// The description is left-aligned with the title, 10dp below it.
		final int descriptionLayoutTop = this.titleTextView.getBottom() + Utils.convertDpToPx(this.getContext(), 10);
		final int descriptionLayoutRight = descriptionLayoutLeft + this.descriptionTextView.getMeasuredWidth();
		final int descriptionLayoutBottom = descriptionLayoutTop + this.descriptionTextView.getMeasuredHeight();
		
		this.descriptionTextView.layout(descriptionLayoutLeft, descriptionLayoutTop, descriptionLayoutRight, descriptionLayoutBottom);
		
		// The price's right edge is 20dp in from the card's right edge, and its top is aligned with the title's top.
		final int priceLayoutRight = parentWidth - Utils.convertDpToPx(this.getContext(), 20);
		final int priceLayoutLeft = priceLayoutRight - this.priceTextView.getMeasuredWidth();
		final int priceLayoutTop = this.titleTextView.getTop();
		final int priceLayoutBottom = priceLayoutTop + this.priceTextView.getMeasuredHeight();
		
		this.priceTextView.layout(priceLayoutLeft, priceLayoutTop, priceLayoutRight, priceLayoutBottom);
		
		if (this.trialPeriodTextView.getVisibility() == View.VISIBLE) {
			// The separator and the trial text are each centred horizontally in the card.
			final int separatorLineViewLeft = (parentWidth - this.separatorLineView.getMeasuredWidth()) / 2;
			final int separatorLineViewTop = this.descriptionTextView.getBottom() + Utils.convertDpToPx(this.getContext(), 10);
			final int separatorLineViewRight = separatorLineViewLeft + this.separatorLineView.getMeasuredWidth();
			final int separatorLineViewBottom = separatorLineViewTop + this.separatorLineView.getMeasuredHeight();
			
			this.separatorLineView.layout(separatorLineViewLeft, separatorLineViewTop, separatorLineViewRight, separatorLineViewBottom);
			
			final int trialPeriodLayoutLeft = (parentWidth - this.trialPeriodTextView.getMeasuredWidth()) / 2;
			final int trialPeriodLayoutTop = this.separatorLineView.getBottom() + Utils.convertDpToPx(this.getContext(), 10);
			final int trialPeriodLayoutRight = trialPeriodLayoutLeft + this.trialPeriodTextView.getMeasuredWidth();
			final int trialPeriodLayoutBottom = trialPeriodLayoutTop + this.trialPeriodTextView.getMeasuredHeight();
			
			this.trialPeriodTextView.layout(trialPeriodLayoutLeft, trialPeriodLayoutTop, trialPeriodLayoutRight, trialPeriodLayoutBottom);
		}
	}
	
	public static class StoreSubscriptionItemViewAdapter {
		public String title;
		public String description;
		public String price;
		public boolean isTrialPeriodVisible;
		public String trialPeriod;
		public boolean isOwned;
	}
	
	/**
	 * Holds a card for RecyclerView reuse. The getter casts, so the view passed in must be a
	 * StoreSubscriptionItemView, or the getter throws ClassCastException.
	 */
	public static class StoreSubscriptionItemViewHolder extends RecyclerView.ViewHolder {
		
		private final View storeSubscriptionItemView;
		
		public StoreSubscriptionItemViewHolder(View storeSubscriptionItemView) {
			super(storeSubscriptionItemView);
			this.storeSubscriptionItemView = storeSubscriptionItemView;
		}
		
		public StoreSubscriptionItemView getStoreSubscriptionItemView() {
			return (StoreSubscriptionItemView) this.storeSubscriptionItemView;
		}
	}
}
