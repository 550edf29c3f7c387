package com.melvarex.views.overview;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Image banner of the home tab: a background image filling the banner and a front image fitted
 * and centred over it. A tap anywhere on the banner reports the entry id, read from the tag
 * {@code R.string.view_tag_key}. Built in code, so it inflates its children in every constructor.
 */
public class BannerView extends ViewGroup {

    public interface BannerViewCallback {
        void onDataClicked(String entryId);
    }

    private static final double GOLDEN_RATIO = 1.6180339887;

    private ImageView backgroundImageView;
    private ImageView frontImageView;

    /**
     * Held weakly, so the caller must keep its own reference for taps to be delivered.
     */
    private WeakReference<BannerViewCallback> bannerViewCallbackWeakReference;

    public BannerView(Context context) {
        super(context);
        initView();
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.banner_view_layout, this, true);

        backgroundImageView = findViewById(R.id.background_image_view);
        frontImageView = findViewById(R.id.front_image_view);

        setOnClickListener(onClickListener);

        bannerViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setBannerViewCallback(BannerViewCallback bannerViewCallback) {
        bannerViewCallbackWeakReference = new WeakReference<>(bannerViewCallback);
    }

    /**
     * An empty URL leaves that image as it is. The loads are posted so that their size override
     * uses the measured sizes.
     */
    public void fillViewWithData(final BannerViewAdapter bannerViewAdapter) {
        post(() -> {
            if (!Utils.isEmptyString(bannerViewAdapter.backgroundURL)) {
                Glide.with(getContext().getApplicationContext())
                        .load(bannerViewAdapter.backgroundURL)
                        .listener(new ImageRequestListener(getContext()))
                        .transition(GenericTransitionOptions.with(R.anim.fade_in))
                        .apply(new RequestOptions().override(backgroundImageView.getMeasuredWidth(),
                                backgroundImageView.getMeasuredHeight()))
                        .into(backgroundImageView);
            }

            if (!Utils.isEmptyString(bannerViewAdapter.frontUrl)) {
                Glide.with(getContext().getApplicationContext())
                        .load(bannerViewAdapter.frontUrl)
                        .listener(new ImageRequestListener(getContext()))
                        .transition(GenericTransitionOptions.with(R.anim.fade_in))
                        .apply(new RequestOptions().override(frontImageView.getMeasuredWidth(),
                                frontImageView.getMeasuredHeight()))
                        .into(frontImageView);
            }
        });
    }

    /**
     * A missing tag gives an empty entry id.
     */
    private final OnClickListener onClickListener = view -> {
        if (bannerViewCallbackWeakReference.get() == null) {
            return;
        }

        String entryId = getTag(R.string.view_tag_key) == null ? "" : getTag(R.string.view_tag_key).toString();
        bannerViewCallbackWeakReference.get().onDataClicked(entryId);
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        // As BannerWidget: width / φ³ (1080 px gives 254 px), divided again by φ on tablets and
        // once more in landscape.
        int viewHeight = (int) (viewWidth / Math.pow(GOLDEN_RATIO, 3));

        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            viewHeight = (int) (viewHeight / GOLDEN_RATIO);
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            viewHeight = (int) (viewHeight / GOLDEN_RATIO);
        }

        // Both images take the whole banner; their scale types crop the background and fit the
        // front image.
        backgroundImageView.measure(
                MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));

        frontImageView.measure(
                MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));

        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        backgroundImageView.layout(0, 0, backgroundImageView.getMeasuredWidth(), backgroundImageView.getMeasuredHeight());
        frontImageView.layout(0, 0, frontImageView.getMeasuredWidth(), frontImageView.getMeasuredHeight());
    }

    public static class BannerViewAdapter {
        public String frontUrl;
        public String backgroundURL;
    }
}
