/*
 * Inflates an image with an overlay view on top, loads a cover URL into the image with Glide, and
 * on success zooms the image to twice its size over 60 seconds and then back. A failed first load
 * retries once with a spare URL. The load is posted so that the image's measured size, used as the
 * Glide override size, is read later rather than at call time. In portrait, onMeasure makes the
 * image 20% larger than the view, and onLayout centres it horizontally so the extra width spills
 * off both sides.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.TimestampGlideSignature;
import com.melvarex.utils.Utils;

public class AnimatedBackgroundView extends ViewGroup {

    ImageView animatedImageView;
    private View whiteAlphaView;

    public AnimatedBackgroundView(Context context) {
        super(context);
        initView();
    }

    public AnimatedBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AnimatedBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // With attachToRoot set to true, the inflated children become direct children of this
        // ViewGroup, which findViewById then finds and onMeasure and onLayout size and place.
        LayoutInflater.from(getContext()).inflate(R.layout.animated_background_layout, this, true);
        animatedImageView = findViewById(R.id.animated_image_view);
        whiteAlphaView = findViewById(R.id.white_alpha_view);
    }

    public void animateImageWithUrl(String cover_url, String cover_url_spare, long timestamp) {
        // A view that has not yet been measured reports 0 here, so the load waits in the view's
        // message queue instead of running immediately.
        post(() -> {
            RequestOptions requestOptions = new RequestOptions()
                    .placeholder(R.drawable.cover_placeholder)
                    .override(animatedImageView.getMeasuredWidth(), animatedImageView.getMeasuredHeight());
            // The signature becomes part of Glide's cache key, so a cached image is tied to the
            // timestamp as well as to the URL.
            requestOptions = requestOptions.signature(new TimestampGlideSignature(timestamp));
            Glide.with(getContext().getApplicationContext())
                    .load(cover_url)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // The spare URL is tried only after a first-resource failure, with a
                            // non-empty spare and a reachable network. The spare load has no spare
                            // of its own, so a second failure ends there.
                            if(isFirstResource && !Utils.isEmptyString(cover_url_spare) && Utils.isNetworkReachable(getContext().getApplicationContext())) {
                                // The retry calls this method again, so it posts again and rereads
                                // the measured size.
                                AnimatedBackgroundView.this.animateImageWithUrl(cover_url_spare, null, timestamp);
                            }
                            // Returning false lets Glide continue its normal failure handling on
                            // the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Both scales run linearly to 2x over 60000 ms around the view's
                            // pivot.
                            animatedImageView.animate().scaleX(2f).scaleY(2f).setDuration(60000).setInterpolator(new LinearInterpolator())
                                    .withEndAction(() -> {
                                        // The end action runs once, so after the shrink back to 1x
                                        // the animation stops and does not loop.
                                        animatedImageView.animate().scaleX(1f).scaleY(1f).setInterpolator(new LinearInterpolator()).setDuration(60000);
                            });
                            // Returning false lets Glide set the drawable itself, using the
                            // fade_in transition.
                            return false;
                        }
                    })
                    .apply(requestOptions)
                    .transition(GenericTransitionOptions.with(R.anim.fade_in))
                    .into(animatedImageView);
        });

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        int animatedImageWidth = parentWidth;
        int animatedImageHeight = parentHeight;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // This is integer arithmetic: a width of 1080 becomes 1080 * 12 / 10 = 1296.
            animatedImageWidth = parentWidth * 12/10;
            animatedImageHeight = parentHeight * 12/10;
        }

        // The height is UNSPECIFIED, so the computed height is only a hint and the image view
        // picks its own height.
        animatedImageView.measure(MeasureSpec.makeMeasureSpec(animatedImageWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(animatedImageHeight, MeasureSpec.UNSPECIFIED));
        // The overlay always matches the view's own size exactly.
        whiteAlphaView.measure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY));

        setMeasuredDimension(parentWidth, parentHeight);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;

        // A portrait image 1296 px wide in a 1080 px view gets childLeft = -108, so it overflows
        // 108 px on each side.
        int childLeft = (width - animatedImageView.getMeasuredWidth()) / 2;
        int childTop = 0;
        animatedImageView.layout(childLeft, childTop, childLeft + animatedImageView.getMeasuredWidth(), childTop + animatedImageView.getMeasuredHeight());

        whiteAlphaView.layout(0, 0, width, whiteAlphaView.getMeasuredHeight());

    }
}
