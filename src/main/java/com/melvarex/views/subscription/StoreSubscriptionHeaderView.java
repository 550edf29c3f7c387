/*
 * Lays out a store header that shows either one header image or a fanned stack of three cover
 * images, each loaded with Glide. Child views are found by id in onFinishInflate.
 * setHeaderImageUrl shows the header and hides the white, colored and gradient overlays, while the
 * cover setters only make their own cover visible. onMeasure takes its height from the minimum
 * height, which StoreSubscriptionView sets, not from the height spec. onLayout centres the header
 * and places the three covers right to left, each overlapping the previous one by half its width.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;

public class StoreSubscriptionHeaderView extends ViewGroup {
	
	private ImageView headerImageView;
	private ImageView coverImageView1;
	private ImageView coverImageView2;
	private ImageView coverImageView3;
	private View whiteAlphaView;
	private View coloredAlphaView;
	private View gradientView;
	
	public StoreSubscriptionHeaderView(@NonNull Context context) {
		super(context);
	}
	
	public StoreSubscriptionHeaderView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}
	
	public StoreSubscriptionHeaderView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		this.headerImageView = this.findViewById(R.id.header_image_view);
		this.coverImageView1 = this.findViewById(R.id.cover_image_view_1);
		this.coverImageView2 = this.findViewById(R.id.cover_image_view_2);
		this.coverImageView3 = this.findViewById(R.id.cover_image_view_3);
		this.whiteAlphaView = this.findViewById(R.id.white_alpha_view);
		this.coloredAlphaView = this.findViewById(R.id.colored_alpha_view);
		this.gradientView = this.findViewById(R.id.gradient_view);
	}
	
	public void setHeaderImageUrl(@NonNull final String headerImageUrl) {
		// The header's visibility also decides this view's measured height in onMeasure.
		this.headerImageView.setVisibility(View.VISIBLE);
		this.whiteAlphaView.setVisibility(View.GONE);
		this.coloredAlphaView.setVisibility(View.GONE);
		this.gradientView.setVisibility(View.GONE);
		
		// The Glide call is posted, so the override size is read from the image view's measured
		// width and height when the runnable runs, not at call time.
		this.post(() -> {
			// Using the application context ties the request to the application lifecycle rather
			// than to this view's activity.
			Glide.with(getContext().getApplicationContext())
					.load(headerImageUrl)
					.listener(new ImageRequestListener(getContext()))
					.transition(GenericTransitionOptions.with(R.anim.fade_in))
					.apply(new RequestOptions().override(StoreSubscriptionHeaderView.this.headerImageView.getMeasuredWidth(), StoreSubscriptionHeaderView.this.headerImageView.getMeasuredHeight()))
					.into(StoreSubscriptionHeaderView.this.headerImageView);
		});
	}
	
	/**
	 * All three cover setters delegate to setImageViewUrl and differ only in the target image
	 * view.
	 */
	public void setCover1Url(@NonNull final String coverImageUrl1, @NonNull final String coverSpareUrl1, final long timestamp) {
		this.setImageViewUrl(coverImageUrl1, coverSpareUrl1, timestamp, this.coverImageView1);
	}
	
	public void setCover2Url(@NonNull final String coverImageUrl2, @NonNull final String coverSpareUrl2, final long timestamp) {
		this.setImageViewUrl(coverImageUrl2, coverSpareUrl2, timestamp, this.coverImageView2);
	}
	
	public void setCover3Url(@NonNull final String coverImageUrl3, @NonNull final String coverSpareUrl3, final long timestamp) {
		this.setImageViewUrl(coverImageUrl3, coverSpareUrl3, timestamp, this.coverImageView3);
	}
	
	private void setImageViewUrl(@NonNull final String imageUrl, @NonNull final String spareImageUrl, final long imageTimestamp, @NonNull final ImageView coverImageView) {
		// Only the target cover is made visible; the overlay views keep whatever visibility they
		// already have.
		coverImageView.setVisibility(View.VISIBLE);
		
		this.post(() -> {
			// The spare URL and timestamp go to the listener. The timestamp-based signature
			// becomes part of Glide's cache key, so a new timestamp for the same URL is not served
			// from the old cache entry.
			Glide.with(getContext().getApplicationContext())
					.load(imageUrl)
					.listener(new ImageRequestListener(getContext()).withImageView(coverImageView).withImageSpareUrl(spareImageUrl).withImageTimestamp(imageTimestamp))
					.apply(new RequestOptions().signature(new TimestampGlideSignature(imageTimestamp)).override(coverImageView.getMeasuredWidth(), coverImageView.getMeasuredHeight()))
					.transition(GenericTransitionOptions.with(R.anim.fade_in))
					.into(coverImageView);
		});
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		// If no minimum height was set, height is 0, which gives the covers and overlays zero
		// height.
		final int height = this.getMinimumHeight();
		
		// AT_MOST lets the header image be shorter than the minimum height, but never taller.
		this.headerImageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		
		// Each cover is 90% of the previous one's width. For width 1080: cover 1 is 540, cover 2
		// is 486, and cover 3 is 486*90/100 = 437 after integer division. All three get the full
		// height.
		this.coverImageView1.measure(MeasureSpec.makeMeasureSpec(width / 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		this.coverImageView2.measure(MeasureSpec.makeMeasureSpec(this.coverImageView1.getMeasuredWidth() * 90 / 100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		this.coverImageView3.measure(MeasureSpec.makeMeasureSpec(this.coverImageView2.getMeasuredWidth() * 90 / 100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		
		// The three overlays fill the whole width and the minimum height.
		this.whiteAlphaView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		this.coloredAlphaView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		this.gradientView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		
		// With the header shown, the view is as tall as the header image; otherwise it uses the
		// minimum height.
		final int parentHeight = this.headerImageView.getVisibility() == View.VISIBLE ? this.headerImageView.getMeasuredHeight() : height;
		
		this.setMeasuredDimension(width, parentHeight);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int parentWidth = r - l;
		final int parentHeight = b - t;
		
		// The header is measured at exactly the full width, so this left offset is normally 0.
		final int left = (parentWidth - this.headerImageView.getMeasuredWidth()) / 2;
		final int top = 0;
		final int right = left + this.headerImageView.getMeasuredWidth();
		final int bottom = top + this.headerImageView.getMeasuredHeight();
		
		this.headerImageView.layout(left, top, right, bottom);
		
		// Overlays are anchored at the top-left and span the parent's full width.
		this.whiteAlphaView.layout(0, 0, parentWidth, this.whiteAlphaView.getMeasuredHeight());
		this.coloredAlphaView.layout(0, 0, parentWidth, this.coloredAlphaView.getMeasuredHeight());
		this.gradientView.layout(0, 0, parentWidth, this.gradientView.getMeasuredHeight());
		
		// Covers 2 and 3 each extend half their own width to the left of the cover before them, so
		// the stack spans cover 1 plus half of each of the others. With the widths above, that is
		// 540 + 243 + 218 = 1001.
		final int combinedSize = this.coverImageView1.getMeasuredWidth() + this.coverImageView2.getMeasuredWidth() / 2 + this.coverImageView3.getMeasuredWidth() / 2;
		// This centres the whole stack horizontally. For 1080: cover 1 left = 1080 - 39 - 540 =
		// 501, cover 2 starts at 258 and cover 3 at 40, so the margins are 40 on the left and 39
		// on the right.
		final int coverLeft1 = parentWidth - (parentWidth - combinedSize) / 2 - this.coverImageView1.getMeasuredWidth();
		// Cover 1's bottom sits below the parent's bottom edge by 10% of the cover's height, so
		// the covers hang past the lower edge.
		final int coverBottom1 = parentHeight + this.coverImageView1.getMeasuredHeight() * 10 / 100;
		final int coverTop1 = coverBottom1 - this.coverImageView1.getMeasuredHeight();
		final int coverRight1 = coverLeft1 + this.coverImageView1.getMeasuredWidth();
		
		this.coverImageView1.layout(coverLeft1, coverTop1, coverRight1, coverBottom1);
		
		final int coverLeft2 = this.coverImageView1.getLeft() - this.coverImageView2.getMeasuredWidth() / 2;
		// This centres cover 2 vertically on cover 1. Because all covers are measured with the
		// same exact height, the offset is 0.
		final int coverTop2 = this.coverImageView1.getTop() + (this.coverImageView1.getMeasuredHeight() - this.coverImageView2.getMeasuredHeight()) / 2;
		final int coverRight2 = coverLeft2 + this.coverImageView2.getMeasuredWidth();
		final int coverBottom2 = coverTop2 + this.coverImageView2.getMeasuredHeight();
		
		this.coverImageView2.layout(coverLeft2, coverTop2, coverRight2, coverBottom2);
		
		// Cover 3 is placed relative to cover 2 in the same way that cover 2 is placed relative to
		// cover 1.
		final int coverLeft3 = this.coverImageView2.getLeft() - this.coverImageView3.getMeasuredWidth() / 2;
		final int coverTop3 = this.coverImageView2.getTop() + (this.coverImageView2.getMeasuredHeight() - this.coverImageView3.getMeasuredHeight()) / 2;
		final int coverRight3 = coverLeft3 + this.coverImageView3.getMeasuredWidth();
		final int coverBottom3 = coverTop3 + this.coverImageView3.getMeasuredHeight();
		
		this.coverImageView3.layout(coverLeft3, coverTop3, coverRight3, coverBottom3);
	}
}
