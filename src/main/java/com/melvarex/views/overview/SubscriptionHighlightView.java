/*
 * Draws a subscription promotion: a background, three cover images fanned out on the left and a
 * centred block of description, offer and action button on the right. The children come from an
 * inflated layout and are sized and placed by hand in onMeasure and onLayout with golden-ratio
 * proportions, and the height shrinks on tablets and in landscape. fillViewWithData posts the
 * three cover loads so that each Glide request can be sized from its image view's measured size.
 * Button presses are forwarded, with the view's tag string, to a callback held only weakly.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;

import java.lang.ref.WeakReference;

public class SubscriptionHighlightView extends ViewGroup {

	private View backgroundView;
	private ImageView coverImageView1;
	private ImageView coverImageView2;
	private ImageView coverImageView3;
	private TextView descriptionTextView;
	private TextView offerTextView;
	private TextView actionButtonTextView;

	/**
	 * Weak so this view doesn't keep the callback's owner alive; initView sets an empty reference,
	 * so the field itself is never null.
	 */
	private WeakReference<SubscriptionHighlightViewCallback>
			subscriptionHighlightViewCallbackWeakReference;

	public interface SubscriptionHighlightViewCallback {
		void onButtonPressed(String tag);
	}

	/**
	 * Plain data holder for the three covers: the main URL, spare URL and timestamp fields with
	 * suffix n all describe cover n.
	 */
	public static class SubscriptionHighlightViewAdapter {
		public String coverUrl_1, coverUrl_2, coverUrl_3;
		public String coverSpareUrl_1, coverSpareUrl_2, coverSpareUrl_3;
		public long coverTimestamp_1, coverTimestamp_2, coverTimestamp_3;
	}

	public SubscriptionHighlightView(Context context) {
		super(context);
		initView();
	}

	public SubscriptionHighlightView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public SubscriptionHighlightView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}

	private void initView() {
		LayoutInflater
				.from(getContext())
				.inflate(R.layout.subscription_highlight_layout, this, true);

		backgroundView = findViewById(R.id.background_view);

		coverImageView1 = findViewById(R.id.cover_image_view_1);
		coverImageView2 = findViewById(R.id.cover_image_view_2);
		coverImageView3 = findViewById(R.id.cover_image_view_3);

		descriptionTextView = findViewById(R.id.description_text_view);
		offerTextView = findViewById(R.id.offer_text_view);
		actionButtonTextView = findViewById(R.id.action_button);
		// The click listener is a field initialiser, which runs before the constructor body, so it
		// is already assigned when initView reads it here.
		actionButtonTextView.setOnClickListener(onClickListener);

		subscriptionHighlightViewCallbackWeakReference = new WeakReference<>(null);
	}

	public void setSubscriptionHighlightViewCallback(SubscriptionHighlightViewCallback subscriptionHighlightViewCallback) {
		subscriptionHighlightViewCallbackWeakReference = new WeakReference<>(subscriptionHighlightViewCallback);
	}

	private final OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			if (subscriptionHighlightViewCallbackWeakReference.get() == null) {
				return;
			}

			// The tag stored under R.string.view_tag_key is passed to the callback unchanged as
			// the key of this highlight.
			String key = getTag(R.string.view_tag_key).toString();
			subscriptionHighlightViewCallbackWeakReference.get().onButtonPressed(key);
		}
	};

	public void fillViewWithData(SubscriptionHighlightViewAdapter subscriptionHighlightViewAdapter) {
		// Deferred with post because loadImageCoverAtUrl reads each image view's measured size,
		// which is 0 before the first measure pass.
		this.post(new Runnable() {
			@Override
			public void run() {
				loadImageCoverAtUrl(coverImageView1,
						subscriptionHighlightViewAdapter.coverUrl_1,
						subscriptionHighlightViewAdapter.coverSpareUrl_1,
						subscriptionHighlightViewAdapter.coverTimestamp_1);
				loadImageCoverAtUrl(coverImageView2,
						subscriptionHighlightViewAdapter.coverUrl_2,
						subscriptionHighlightViewAdapter.coverSpareUrl_2,
						subscriptionHighlightViewAdapter.coverTimestamp_2);
				loadImageCoverAtUrl(coverImageView3,
						subscriptionHighlightViewAdapter.coverUrl_3,
						subscriptionHighlightViewAdapter.coverSpareUrl_3,
						subscriptionHighlightViewAdapter.coverTimestamp_3);
			}
		});
	}

	private void loadImageCoverAtUrl(ImageView coverImageView, String coverUrl, String coverSpareUrl, long coverTimestamp) {
		// override decodes at the view's measured size; the signature built from the timestamp
		// becomes part of Glide's cache key, so a changed timestamp makes the same URL load
		// afresh.
		RequestOptions requestOptions = new RequestOptions()
				.placeholder(R.drawable.cover_placeholder)
				.override(coverImageView.getMeasuredWidth(), coverImageView.getMeasuredHeight())
				.signature(new TimestampGlideSignature(coverTimestamp));

		// The application context ties the request to the app rather than to an activity's
		// lifecycle; ImageRequestListener receives the target view, the spare URL and the
		// timestamp.
		Glide.with(getContext().getApplicationContext())
				.load(coverUrl)
				.listener(new ImageRequestListener(getContext())
						.withImageView(coverImageView)
						.withImageSpareUrl(coverSpareUrl)
						.withImageTimestamp(coverTimestamp)
				)
				.apply(requestOptions)
				.transition(GenericTransitionOptions.with(R.anim.fade_in))
				.into(coverImageView);
	}

	public void setDescription(String description) {
		descriptionTextView.setText(description);
	}

	public void setOffer(String offer) {
		offerTextView.setText(offer);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final double GOLDEN_RATIO = 1.6180339887;
		final int PERCENTAGE_VALUE = 90; // 90%

		// Height follows width, not the incoming height spec: width 1000 gives (int)(1000 / 1.618)
		// = 618, halved to 309 on a tablet and halved again to 154 on a tablet in landscape.
		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measuredHeight = (int) (measuredWidth / GOLDEN_RATIO);

		// width of the first cover
		int angleCoverWidth = measuredWidth/2;

		if (getResources().getBoolean(R.bool.deviceIsATablet)) {
			measuredHeight /= 2;
		}

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			measuredHeight /= 2;
		}

		// height available for the covers
		int angleCoverHeight = measuredHeight;

		// Covers use this height after the tablet and landscape halving, so they shrink with the
		// view.
		backgroundView.measure(
				MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
		);

		// 50% of width view
		descriptionTextView.measure(
				MeasureSpec.makeMeasureSpec(measuredWidth/2, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
		);
		offerTextView.measure(
				MeasureSpec.makeMeasureSpec(measuredWidth/2, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
		);
		actionButtonTextView.measure(
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
		);

		// Portrait phone, width 1000: the first cover is 500 wide and (int)(618 / 1.618) = 381
		// tall.
		coverImageView1.measure(
				MeasureSpec.makeMeasureSpec(angleCoverWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec((int) (angleCoverHeight / GOLDEN_RATIO), MeasureSpec.EXACTLY)
		);

		// Each later cover is 90% as wide as the previous one but as tall as the whole view: 450
		// and then 405 wide, both 618 tall in the example above.
		coverImageView2.measure(
				MeasureSpec.makeMeasureSpec(coverImageView1.getMeasuredWidth()*PERCENTAGE_VALUE/100, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(angleCoverHeight, MeasureSpec.EXACTLY)
		);

		coverImageView3.measure(
				MeasureSpec.makeMeasureSpec(coverImageView2.getMeasuredWidth()*PERCENTAGE_VALUE/100, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(angleCoverHeight, MeasureSpec.EXACTLY)
		);

		setMeasuredDimension(
				MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
		);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int PERCENTAGE_VALUE = 10; // 10%
		final double GOLDEN_RATIO = 1.6180339887;

		int width = r - l;
		int height = b - t;

		backgroundView.layout(
				0,
				0,
				width,
				height
		);

		// left part of the width: width divided by the golden ratio squared
		int leftPartWidth = (int) (0.381966011231047 * width);

		// Cover 1's right edge sits at 38.2% of the width and its left edge is that minus its
		// measured width, so it can start left of 0: width 1000 gives right 381, left 381 - 500 =
		// -119, and vertical centring gives top (618 - 381) / 2 = 118, bottom 499.
		int coverImageViewRight1 = leftPartWidth;
		int coverImageViewLeft1 = leftPartWidth - coverImageView1.getMeasuredWidth();
		int coverImageViewTop1 = (height - coverImageView1.getMeasuredHeight())/2;
		int coverImageViewBottom1 = coverImageView1.getMeasuredHeight() + coverImageViewTop1;
		coverImageView1.layout(
				coverImageViewLeft1,
				coverImageViewTop1,
				coverImageViewRight1,
				coverImageViewBottom1
		);

		//right edge of the next cover moved left by 5/20 of its width,
		//or by 12/20 if the device is a tablet or orientation is in landscape
		int displacementValue = getResources().getBoolean(R.bool.deviceIsATablet) ||
		                        getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 12 : 5;
		// Each cover's right edge is the previous cover's right edge moved left by
		// displacementValue/20 of its own width, with integer division: 381 - 450 * 5 / 20 = 381 -
		// 112 = 269 on a portrait phone. getRight reads bounds just set, so covers must be laid
		// out in the order 1, 2, 3.
		int coverImageViewRight2 = coverImageView1.getRight() - coverImageView2.getMeasuredWidth()*displacementValue/20;
		int coverImageViewLeft2 = coverImageViewRight2 - coverImageView2.getMeasuredWidth();
		// Evaluated left to right as (height * 1) / 10, so each cover's bottom is raised by a
		// tenth of its own height: 499 - 618 / 10 = 438.
		int coverImageViewBottom2 = coverImageView1.getBottom() - coverImageView2.getMeasuredHeight()*1/PERCENTAGE_VALUE;
		int coverImageViewTop2 = coverImageViewBottom2 - coverImageView2.getMeasuredHeight();
		coverImageView2.layout(
				coverImageViewLeft2,
				coverImageViewTop2,
				coverImageViewRight2,
				coverImageViewBottom2
		);

		//same displacement from coverImageView2
		int coverImageViewRight3 = coverImageView2.getRight() - coverImageView3.getMeasuredWidth()*displacementValue/20;
		int coverImageViewLeft3 = coverImageViewRight3 - coverImageView3.getMeasuredWidth();
		// Cover 3 repeats the step from cover 2: right 269 - 405 * 5 / 20 = 168, bottom 438 - 61 =
		// 377.
		int coverImageViewBottom3 = coverImageView2.getBottom() - coverImageView3.getMeasuredHeight()*1/PERCENTAGE_VALUE;
		int coverImageViewTop3 = coverImageViewBottom3 - coverImageView3.getMeasuredHeight();
		coverImageView3.layout(
				coverImageViewLeft3,
				coverImageViewTop3,
				coverImageViewRight3,
				coverImageViewBottom3
		);

		// group description, offer and button block
		int textBlockHeight = descriptionTextView.getMeasuredHeight() + offerTextView.getMeasuredHeight()
				+ actionButtonTextView.getMeasuredHeight() * 3/2;
		// right part of the width: width divided by the golden ratio
		int textBlockWidth = (int) (width / GOLDEN_RATIO);
		// The text block spans the right 61.8% of the width, from 382 to 1000 in a 1000 px view,
		// and each text child is centred horizontally inside that span.
		int textBlockLeft = width - textBlockWidth;

		int descriptionTextViewLeft = textBlockLeft + (textBlockWidth - descriptionTextView.getMeasuredWidth())/2;
		// The block height counts the button one and a half times to include the half-button gap
		// above it, so description, offer, gap and button together sit centred vertically.
		int descriptionTextViewTop = (height - textBlockHeight)/2;
		int descriptionTextViewRight = descriptionTextViewLeft + descriptionTextView.getMeasuredWidth();
		int descriptionTextViewBottom = descriptionTextViewTop + descriptionTextView.getMeasuredHeight();
		descriptionTextView.layout(
				descriptionTextViewLeft,
				descriptionTextViewTop,
				descriptionTextViewRight,
				descriptionTextViewBottom
		);

		// The offer sits right under the description.
		int offerTextViewLeft = textBlockLeft + (textBlockWidth - offerTextView.getMeasuredWidth())/2;
		offerTextView.layout(
				offerTextViewLeft,
				descriptionTextViewBottom,
				offerTextViewLeft + offerTextView.getMeasuredWidth(),
				descriptionTextViewBottom + offerTextView.getMeasuredHeight()
		);

		// Gap of half the button height between offerTextView and actionButtonTextView
		final float BUTTON_MARGIN_TOP_RATIO = 0.5f;
		int actionButtonTextViewLeft = textBlockLeft + (textBlockWidth - actionButtonTextView.getMeasuredWidth())/2;
		// Reads offerTextView.getBottom, so the offer must be laid out before the button.
		int actionButtonTextViewTop = offerTextView.getBottom() + (int) (actionButtonTextView.getMeasuredHeight()*BUTTON_MARGIN_TOP_RATIO);
		int actionButtonTextViewRight = actionButtonTextViewLeft + actionButtonTextView.getMeasuredWidth();
		int actionButtonTextViewBottom = actionButtonTextViewTop + actionButtonTextView.getMeasuredHeight();
		actionButtonTextView.layout(
				actionButtonTextViewLeft,
				actionButtonTextViewTop,
				actionButtonTextViewRight,
				actionButtonTextViewBottom
		);
	}
}
