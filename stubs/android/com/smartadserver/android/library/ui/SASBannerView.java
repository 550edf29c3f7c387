/*
 * Stand-in for Smart AdServer: com.smartadserver.android.library.ui.SASBannerView, the banner
 * view. Only the members SASBannerLayout reaches by reflection. Instead of an ad it shows a plain
 * placeholder: a solid grey box with the word "Ad".
 */
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.smartadserver.android.library.model.SASAdPlacement;

/**
 * Banner that "loads" asynchronously on the main thread: the loader view is shown, then the
 * placeholder replaces it and the listener hears onBannerAdLoaded. A placement that is not set
 * fails with onBannerAdFailedToLoad and nothing is shown.
 */
public class SASBannerView extends FrameLayout {
    private static final int BANNER_HEIGHT_DP = 50;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private View loaderView;
    private BannerListener bannerListener;
    private int refreshIntervalInSeconds;

    /**
     * Load results, called on the main thread.
     */
    public interface BannerListener {
        void onBannerAdLoaded(SASBannerView bannerView);

        void onBannerAdFailedToLoad(SASBannerView bannerView, Exception exception);
    }

    public SASBannerView(Context context) {
        super(context);
    }

    public void setLoaderView(View loaderView) {
        this.loaderView = loaderView;
    }

    /**
     * Kept only: the placeholder never changes, so a refresh would show the same thing.
     */
    public void setRefreshInterval(int refreshIntervalInSeconds) {
        this.refreshIntervalInSeconds = refreshIntervalInSeconds;
    }

    public void setBannerListener(BannerListener bannerListener) {
        this.bannerListener = bannerListener;
    }

    public void loadAd(SASAdPlacement adPlacement) {
        removeAllViews();
        if (loaderView != null) {
            addView(loaderView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }

        mainHandler.post(() -> {
            removeAllViews();
            if (!adPlacement.isSet()) {
                if (bannerListener != null) {
                    bannerListener.onBannerAdFailedToLoad(this, new Exception("No ad for " + adPlacement));
                }
                return;
            }

            addView(createPlaceholderView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            if (bannerListener != null) {
                bannerListener.onBannerAdLoaded(this);
            }
        });
    }

    /**
     * Height in pixels the banner wants; SASBannerLayout reads it as an Integer.
     */
    public int getOptimalHeight() {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BANNER_HEIGHT_DP,
                getResources().getDisplayMetrics()));
    }

    public void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
        bannerListener = null;
        removeAllViews();
    }

    private View createPlaceholderView() {
        TextView placeholderView = new TextView(getContext());
        placeholderView.setText("Ad");
        placeholderView.setGravity(Gravity.CENTER);
        placeholderView.setTextColor(Color.WHITE);
        placeholderView.setTypeface(Typeface.DEFAULT_BOLD);
        placeholderView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        placeholderView.setBackgroundColor(Color.parseColor("#616161"));
        return placeholderView;
    }
}
