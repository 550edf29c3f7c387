/*
 * Shows an issue's cover image centred at the top, a cover layer laid exactly over it, a
 * full-width dimming view whose alpha callers set through setBlackAlpha, and, in landscape only, a
 * full-width animated background. onFinishInflate binds the children and fixes the background's
 * visibility from the orientation at that moment. loadCover then starts the Glide request for the
 * image and the background animation. onMeasure derives every child's height and the view's own
 * height from the cover's measured height.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.model.GenericConst;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;
import com.melvarex.views.widget.AnimatedBackgroundView;

public class IssueDetailsHeaderView extends ViewGroup {

    private AnimatedBackgroundView animatedBackgroundView;
    private ImageView coverImageView;
    private CoverLayerView coverLayerView;
    private View blackAlphaView;

    public IssueDetailsHeaderView(Context context) {
        super(context);
    }

    public IssueDetailsHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IssueDetailsHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        animatedBackgroundView = findViewById(R.id.animated_background_view);
        coverImageView = findViewById(R.id.cover_image_view);
        coverLayerView = findViewById(R.id.cover_layer_view);
        coverLayerView.setCoverSize(CoverSize.LARGE);
        blackAlphaView = findViewById(R.id.black_alpha_view);

        // Orientation is read only here, so this view does not change the background's visibility
        // after inflation.
        boolean isLand = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        animatedBackgroundView.setVisibility(isLand ? VISIBLE : GONE);
    }

    public void setBlackAlpha(float alpha) {
        blackAlphaView.setAlpha(alpha);
    }

    protected void loadCover(HeaderViewAdapter headerAdapter) {
        // Posted so the request reads the cover's measured width and height when the runnable runs
        // on the UI thread, not at call time. Both the full image and the thumbnail are sized to
        // those values through override.
        post(() -> {
            // Glide is bound to the application context, so the request is not tied to an
            // activity's lifecycle. The placeholder drawable shows until the thumbnail from
            // placeHolderUrl or the full image arrives, and the timestamp signature is part of
            // both requests' cache keys.
            Glide.with(getContext().getApplicationContext()).load(headerAdapter.coverUrl)
                    .listener(new ImageRequestListener(getContext())
                            .withImageView(coverImageView)
                            .withImageSpareUrl(headerAdapter.coverSpareUrl)
                            .withImageTimestamp(headerAdapter.coverTimestamp))
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.cover_placeholder)
                            .override(coverImageView.getMeasuredWidth(), coverImageView.getMeasuredHeight())
                            .signature(new TimestampGlideSignature(headerAdapter.coverTimestamp)))
                    .thumbnail(Glide.with(getContext().getApplicationContext())
                            .load(headerAdapter.placeHolderUrl)
                            .apply(new RequestOptions()
                                    .override(coverImageView.getMeasuredWidth(), coverImageView.getMeasuredHeight())
                                    .signature(new TimestampGlideSignature(headerAdapter.coverTimestamp))))
                    .transition(GenericTransitionOptions.with(R.anim.fade_in))
                    .into(coverImageView);

            // The background animates only when it was made visible at inflation, that is, in
            // landscape.
            if (animatedBackgroundView.getVisibility() == VISIBLE)
                animatedBackgroundView.animateImageWithUrl(headerAdapter.coverUrl, headerAdapter.coverSpareUrl, headerAdapter.coverTimestamp);
        });
    }

    protected ImageView getCoverImageView() {
        return coverImageView;
    }

    protected CoverLayerView getCoverLayerView() {
        return coverLayerView;
    }

    /*
     * Measuring flow
     */

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The minimum height caps the cover through AT_MOST and is not a floor, so the view can
        // end up shorter than getMinimumHeight; a 600px minimum lets the cover measure at most
        // 600px.
        int measuredHeight = getMinimumHeight();

        // In landscape the cover width is divided by the golden ratio
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the cover gets the full width divided by GOLDEN_RATIO, truncated to an
            // int, while the background, the dimming view and the view itself still use the full
            // width from the spec.
            contentWidth = (int) (contentWidth / GenericConst.GOLDEN_RATIO);
        }

        // Cover image view
        coverImageView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.AT_MOST));
        // From here on the cover's height is the height of the whole view and of every other
        // child.
        measuredHeight = coverImageView.getMeasuredHeight();

        // Animated background
        if (animatedBackgroundView.getVisibility() == VISIBLE) {
            animatedBackgroundView.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.AT_MOST));
        }

        // The layer matches the cover's exact size, and onLayout places it at the cover's bounds.
        if (coverLayerView.getVisibility() == VISIBLE)
            coverLayerView.measure(
                    MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));

        // Black Alpha
        blackAlphaView.measure(
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));

        // Measure self
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;

        // Layout animated background
        if (animatedBackgroundView.getVisibility() == VISIBLE) animatedBackgroundView.layout(0, 0, animatedBackgroundView.getMeasuredWidth(), animatedBackgroundView.getMeasuredHeight());

        // Layout and center the cover
        int left = (width - coverImageView.getMeasuredWidth()) / 2;
        int right = left + coverImageView.getMeasuredWidth();
        int bottom = coverImageView.getMeasuredHeight();
        // The cover sits at the top, centred horizontally by (width - coverWidth) / 2.
        coverImageView.layout(left, 0, right, bottom);

        if (coverLayerView.getVisibility() == VISIBLE) coverLayerView.layout(left, 0, right, bottom);

        // Layout black alpha view, in this view's own coordinates like the other children
        blackAlphaView.layout(0, 0, width, b - t);
    }

    /**
     * Holds what loadCover reads; coverTimestamp goes both into the Glide signatures and to the
     * background animation.
     */
    public static class HeaderViewAdapter {
        public String coverUrl;
        public String coverSpareUrl;
        public long coverTimestamp;
        public String placeHolderUrl;
    }
}
