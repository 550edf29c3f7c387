/*
 * A banner ViewGroup with a title, an action button, an optional icon, a solid colour layer and a
 * background image. Text can come from XML attributes in the two-argument constructor, or later
 * from fillViewWithData. That method sets text and colours at once and posts the Glide image
 * loads. onMeasure derives the height from the width, and onLayout centres the title and icon as
 * one group with the button below the title. Button taps send the banner's tag to a weakly held
 * callback.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.melvarex.model.GenericConst;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

public class BannerWidget extends ViewGroup {

	ImageView iconImageView;
	private TextView titleTextView;
	private TextView actionButtonTextView;

	private ImageView backgroundImageView;
	private View coloredView;
	
	/**
	 * Held weakly so the banner does not keep its owner alive; initView starts it empty, so clicks
	 * before setBannerWidgetCallback are dropped.
	 */
	private WeakReference<BannerWidgetCallback> bannerWidgetCallbackWeakReference;

	public interface BannerWidgetCallback {
		void onButtonClicked(String tag);
	}

	public BannerWidget(Context context) {
		super(context);

		initView();
	}

	public BannerWidget(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView();

		// Must follow initView, which assigns the text views. Recycle runs even if setText throws.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BannerWidget, 0, 0);

		try {
			titleTextView.setText(typedArray.getString(R.styleable.BannerWidget_bannerTitle));
			actionButtonTextView.setText(typedArray.getString(R.styleable.BannerWidget_bannerButtonTitle));
		} finally {
			typedArray.recycle();
		}
	}

	/**
	 * Unlike the two-argument constructor, this one reads no BannerWidget attributes, so the
	 * titles stay as the layout sets them.
	 */
	public BannerWidget(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		initView();
	}

	private void initView() {
		// Inflates into this view itself, so the children below are found directly and are direct
		// children for measure and layout.
		LayoutInflater.from(getContext()).inflate(R.layout.banner_widget_layout, this, true);
		
		titleTextView = findViewById(R.id.title_text_view);
		actionButtonTextView = findViewById(R.id.action_button);
		iconImageView = findViewById(R.id.icon_image_view);
		actionButtonTextView.setOnClickListener(onClickListener);

		backgroundImageView = findViewById(R.id.background_image_view);
		coloredView = findViewById(R.id.colored_view);
		
		bannerWidgetCallbackWeakReference = new WeakReference<>(null);
	}
	
	public void setBannerWidgetCallback(BannerWidgetCallback bannerWidgetCallback) {
		bannerWidgetCallbackWeakReference = new WeakReference<>(bannerWidgetCallback);
	}
	
	private final OnClickListener onClickListener = view -> {
		if (bannerWidgetCallbackWeakReference.get() == null) {
			return;
		}

		// The tag is read from the banner, not the clicked button, under the R.string.view_tag_key
		// key. With no tag set, the callback gets an empty string, which lets several banners
		// share one callback and still be told apart.
		String tag = "";

		if (getTag(R.string.view_tag_key) != null) {
			tag = getTag(R.string.view_tag_key).toString();
		}
		
		bannerWidgetCallbackWeakReference.get().onButtonClicked(tag);
	};

	/**
	 * Each field is applied only if Utils.isEmptyString reports it non-empty, so partial data
	 * changes only what it carries. The adapter itself must not be null, since its fields are read
	 * directly.
	 */
	public void fillViewWithData(final BannerWidgetAdapter bannerWidgetAdapter) {
		if (!Utils.isEmptyString(bannerWidgetAdapter.text)) {
			titleTextView.setText(bannerWidgetAdapter.text);
		}

		if (!Utils.isEmptyString(bannerWidgetAdapter.textColor)) {
			// An unparsable colour string keeps the title's current colour.
			try {
				titleTextView.setTextColor(Color.parseColor(bannerWidgetAdapter.textColor));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}

		if (!Utils.isEmptyString(bannerWidgetAdapter.buttonTitle)) {
			actionButtonTextView.setText(bannerWidgetAdapter.buttonTitle);
		}

		if (!Utils.isEmptyString(bannerWidgetAdapter.backgroundColor)) {
			// colorPrimary is the fallback when parsing fails, and the finally block paints the
			// colour layer with whichever value results: "#FF0000" gives red, while an unknown
			// name gives colorPrimary.
			int backgroundColor = ContextCompat.getColor(getContext(), R.color.colorPrimary);

			try {
				backgroundColor = Color.parseColor(bannerWidgetAdapter.backgroundColor);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} finally {
				coloredView.setBackgroundColor(backgroundColor);
			}
		}

		// Posted to the view's queue so the loads run later, after the current call returns. The
		// Glide override sizes are read from the children's measured sizes at that point.
		post(() -> {
			if (!Utils.isEmptyString(bannerWidgetAdapter.iconURL)) {
				// Shown before loading so the icon joins the next measure and layout; a failed
				// load hides it again.
				iconImageView.setVisibility(VISIBLE);

				Glide.with(getContext().getApplicationContext())
						.load(bannerWidgetAdapter.iconURL)
						.listener(new RequestListener<Drawable>() {
							@Override
							public boolean onLoadFailed(GlideException e, Object model,
							                            Target<Drawable> target, boolean isFirstResource) {
								new ImageRequestListener(getContext()).onLoadFailed(e, model, target, isFirstResource);
								iconImageView.setVisibility(GONE);
								// Returning false lets Glide go on with its own failure handling
								// for the target.
								return false;
							}
							
							@Override
							public boolean onResourceReady(Drawable resource, Object model,
							                               Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
								return false;
							}
						})
						.transition(GenericTransitionOptions.with(R.anim.fade_in))
						.apply(new RequestOptions().override(iconImageView.getMeasuredWidth(),
								iconImageView.getMeasuredHeight()))
						.into(iconImageView);
			}

			// Unlike the icon, the background view keeps its visibility when the load fails.
			if (!Utils.isEmptyString(bannerWidgetAdapter.backgroundURL)) {
				Glide.with(getContext().getApplicationContext())
						.load(bannerWidgetAdapter.backgroundURL)
						.listener(new ImageRequestListener(getContext()))
						.transition(GenericTransitionOptions.with(R.anim.fade_in))
						.apply(new RequestOptions().override(backgroundImageView.getMeasuredWidth(),
								backgroundImageView.getMeasuredHeight()))
						.into(backgroundImageView);
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height spec is never read: the height comes from the width alone.
		int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		// height derived from the width through powers of the golden ratio
		double ratio = Math.pow(GenericConst.GOLDEN_RATIO, 3);
		// height = width / GOLDEN_RATIO³. Tablets and landscape each divide once more, so a
		// landscape tablet gets width / GOLDEN_RATIO⁵. Each compound division casts back to int,
		// which truncates.
		int viewHeight = (int) (viewWidth / ratio);

		if (getResources().getBoolean(R.bool.deviceIsATablet)) {
			viewHeight /= GenericConst.GOLDEN_RATIO;
		}
		
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			viewHeight /= GenericConst.GOLDEN_RATIO;
		}
		
		// Full width with an UNSPECIFIED height, so the image may end up taller than the banner;
		// onLayout shifts it upward.
		backgroundImageView.measure(
				MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.UNSPECIFIED));
		
		coloredView.measure(
				MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
		
		// Bounded by the full width and by viewHeight / GOLDEN_RATIO in height. It is measured
		// before the title because the title width depends on it.
		if (iconImageView.getVisibility() == VISIBLE) {
			iconImageView.measure(
					MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec((int) (viewHeight / GenericConst.GOLDEN_RATIO), MeasureSpec.AT_MOST));
		}
		
		// While the icon is shown, the title width leaves room for two icon widths: one for the icon
		// and one for the gap beside it, matching onLayout.
		titleTextView.measure(
				MeasureSpec.makeMeasureSpec(viewWidth - (iconImageView.getVisibility() == VISIBLE ? iconImageView.getMeasuredWidth() * 2 : 0), MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		
		actionButtonTextView.measure(
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		
		// The banner always takes the computed height, whatever the parent offered.
		setMeasuredDimension(viewWidth, viewHeight);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int viewWidth = r - l;
		int viewHeight = b - t;
		
		// The top sits above the banner by a share of the image height plus half the banner
		// height. An image of 600px in a 300px banner gets top -(int)(600 × 0.381966…) - 150 =
		// -229 - 150 = -379, and only the part inside the banner shows.
		int backgroundImageViewT = -(int) (backgroundImageView.getMeasuredHeight() * 0.381966011231047) - viewHeight / 2;
		int backgroundImageViewL = 0;
		int backgroundImageViewR = backgroundImageViewL + backgroundImageView.getMeasuredWidth();
		int backgroundImageViewB = backgroundImageView.getMeasuredHeight();
		backgroundImageView.layout(backgroundImageViewL, backgroundImageViewT, backgroundImageViewR, backgroundImageViewB);
		
		int coloredViewL = 0;
		int coloredViewT = 0;
		int coloredViewR = coloredViewL + coloredView.getMeasuredWidth();
		int coloredViewB = coloredViewT + coloredView.getMeasuredHeight();
		coloredView.layout(coloredViewL, coloredViewT, coloredViewR, coloredViewB);

		int actionButtonDefaultTitleWidth = titleTextView.getMeasuredWidth();
		// The group width to centre is the title alone, or the title plus two icon widths when the
		// icon shows. For a 1000px view, a 400px title and a 100px icon: the group is 600, the
		// title spans 200–600, and the icon spans 700–800, leaving a one-icon gap.
		int allElementWidth = actionButtonDefaultTitleWidth;

		if (iconImageView.getVisibility() == VISIBLE) {
			allElementWidth = actionButtonDefaultTitleWidth + iconImageView.getMeasuredWidth() * 2;

			int iconImageViewR = viewWidth - (viewWidth - allElementWidth)/2;
			int iconImageViewL = iconImageViewR - iconImageView.getMeasuredWidth();
			int iconImageViewT = (viewHeight - iconImageView.getMeasuredHeight()) / 2;
			int iconImageViewB = iconImageViewT + iconImageView.getMeasuredHeight();

			iconImageView.layout(iconImageViewL, iconImageViewT, iconImageViewR, iconImageViewB);
		}

		int titleTextViewL = (viewWidth - allElementWidth) / 2;
		// The vertical block counts the title at 1.5 times its height plus the button, and is
		// centred. With a 300px view, a 60px title and a 40px button: total 130 and title top (300
		// - 130) / 2 = 85. The button itself goes 7dp below the title.
		int totalHeight = titleTextView.getMeasuredHeight() * 3 / 2 + actionButtonTextView.getMeasuredHeight();
		int titleTextViewT = (viewHeight - totalHeight) / 2;
		int titleTextViewR = titleTextViewL + titleTextView.getMeasuredWidth();
		int titleTextViewB = titleTextViewT + titleTextView.getMeasuredHeight();
		titleTextView.layout(titleTextViewL, titleTextViewT, titleTextViewR, titleTextViewB);
		
		// The button is centred horizontally under the title, not under the whole title-and-icon
		// group.
		int actionButtonL = titleTextView.getLeft() + (titleTextView.getMeasuredWidth() - actionButtonTextView.getMeasuredWidth()) / 2;
		int actionButtonT = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 7);
		int actionButtonR = actionButtonL + actionButtonTextView.getMeasuredWidth();
		int actionButtonB = actionButtonT + actionButtonTextView.getMeasuredHeight();
		actionButtonTextView.layout(actionButtonL, actionButtonT, actionButtonR, actionButtonB);
	}
	
	/**
	 * Plain data holder for fillViewWithData. The colour fields are strings parsed with
	 * Color.parseColor, and any field left empty is skipped.
	 */
	public static class BannerWidgetAdapter {
		public String backgroundURL;
		public String iconURL;
		public String text;
		public String textColor;
		public String buttonTitle;
		public String backgroundColor;
	}
}
