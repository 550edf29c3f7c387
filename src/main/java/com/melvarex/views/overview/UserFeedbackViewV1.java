/*
 * Collects a star rating with a validate button and reports it as positive or negative feedback to
 * a callback held only weakly. The inflated description, rating bar and button are measured at
 * their natural sizes and stacked, each horizontally centred, in a block that is centred
 * vertically in a view whose height is derived from its width.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

public class UserFeedbackViewV1 extends ViewGroup {

	private TextView descriptionTextView;
	private RatingBar ratingBar;
	private TextView validateButtonTextView;

	/**
	 * Weak so the view doesn't keep its callback's owner alive; initView sets an empty reference,
	 * so the field itself is never null.
	 */
	private WeakReference<UserFeedbackViewV1Callback>
			userFeedbackViewV1CallbackWeakReference;

	public interface UserFeedbackViewV1Callback {
		void onPositiveFeedbackSent(String tag);
		void onNegativeFeedbackSent(String tag);
	}

	public UserFeedbackViewV1(Context context) {
		super(context);
		initView();
	}

	public UserFeedbackViewV1(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public UserFeedbackViewV1(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}

	private void initView() {
		LayoutInflater
				.from(getContext())
				.inflate(R.layout.user_feedback_layout_v1, this, true);

		descriptionTextView = findViewById(R.id.description_text_view);
		descriptionTextView.setText(getContext().getString(R.string.user_feedback_description));
		ratingBar = findViewById(R.id.rating_bar);

		validateButtonTextView = findViewById(R.id.validate_button);
		validateButtonTextView.setOnClickListener(onClickListener);

		userFeedbackViewV1CallbackWeakReference = new WeakReference<>(null);
	}

	public void setUserFeedbackViewV1Callback(UserFeedbackViewV1Callback userFeedbackViewV1Callback) {
		userFeedbackViewV1CallbackWeakReference = new WeakReference<>(userFeedbackViewV1Callback);
	}

	private final OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			if (userFeedbackViewV1CallbackWeakReference.get() == null) {
				return;
			}

			// A missing tag becomes an empty key rather than failing.
			String key = getTag(R.string.view_tag_key) == null ? "" : getTag(R.string.view_tag_key).toString();
			// Ratings of 3 and above count as positive: 3.0 goes to onPositiveFeedbackSent, 2.5 to
			// onNegativeFeedbackSent.
			if (ratingBar.getRating() >= 3) {
				userFeedbackViewV1CallbackWeakReference.get().onPositiveFeedbackSent(key);
			} else {
				userFeedbackViewV1CallbackWeakReference.get().onNegativeFeedbackSent(key);
			}
		}
	};

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final double GOLDEN_RATIO = 1.6180339887;

		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		// Height is width / 1.618², divided by 1.618 once more on a tablet and again in landscape:
		// width 1000 gives 381, then 235, then 145.
		int measuredHeight = (int) (measuredWidth / Math.pow(GOLDEN_RATIO, 2));

		if (getResources().getBoolean(R.bool.deviceIsATablet)) {
			measuredHeight = (int) (measuredHeight / GOLDEN_RATIO);
		}

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			measuredHeight = (int) (measuredHeight / GOLDEN_RATIO);
		}

		// Children get at most the full width and any height they want, so onLayout can centre
		// them at their natural sizes.
		descriptionTextView.measure(
				MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
		);

		ratingBar.measure(
				MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
		);

		validateButtonTextView.measure(
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
		);

		setMeasuredDimension(
				MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
		);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int measuredWidth = r - l;

		// The 20 dp equals the two 10 dp gaps added below, so this height matches what is actually
		// stacked.
		int contentMeasuredHeight = descriptionTextView.getMeasuredHeight()
		                            + ratingBar.getMeasuredHeight()
		                            + validateButtonTextView.getMeasuredHeight()
		                            + Utils.convertDpToPx(getContext(), 20);

		//layout descriptionTextView
		//horizontally centered, at the top of the vertically centered content block
		int descriptionTextViewLeft = (measuredWidth - descriptionTextView.getMeasuredWidth())/2;
		// Centres the block in the view's own height; content taller than the view gives a
		// negative top and the block overflows both edges evenly.
		int descriptionTextViewTop = (b - t - contentMeasuredHeight)/2;
		int descriptionTextViewRight = descriptionTextViewLeft + descriptionTextView.getMeasuredWidth();
		int descriptionTextViewBottom = descriptionTextViewTop + descriptionTextView.getMeasuredHeight();

		descriptionTextView.layout(
				descriptionTextViewLeft,
				descriptionTextViewTop,
				descriptionTextViewRight,
				descriptionTextViewBottom
		);

		//layout ratingBar
		//|       RatingBar Horizontally center           |
		//|                                               |
		//|                                               |
		int ratingBarLeft = (measuredWidth - ratingBar.getMeasuredWidth())/2;
		// Each child is placed from the bottom of the one above through getBottom, so the order
		// description, rating bar, button must stay.
		int ratingBarTop = descriptionTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
		int ratingBarRight = ratingBarLeft + ratingBar.getMeasuredWidth();
		int ratingBarBottom = ratingBarTop + ratingBar.getMeasuredHeight();

		ratingBar.layout(
				ratingBarLeft,
				ratingBarTop,
				ratingBarRight,
				ratingBarBottom
		);

		//layout validateButtonTextView
		//|       Button Horizontally center              |
		//|                                               |
		//|  ---------- validateButtonTextView -------    |
		int validateButtonTextViewLeft = (measuredWidth - validateButtonTextView.getMeasuredWidth())/2;
		int validateButtonTextViewTop = ratingBar.getBottom() + Utils.convertDpToPx(getContext(), 10);
		int validateButtonTextViewRight = validateButtonTextViewLeft + validateButtonTextView.getMeasuredWidth();
		int validateButtonTextViewBottom = validateButtonTextViewTop + validateButtonTextView.getMeasuredHeight();

		validateButtonTextView.layout(
				validateButtonTextViewLeft,
				validateButtonTextViewTop,
				validateButtonTextViewRight,
				validateButtonTextViewBottom
		);
	}
}
