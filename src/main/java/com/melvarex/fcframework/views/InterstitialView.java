package com.melvarex.fcframework.views;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.melvarex.fcframework.R;
import com.melvarex.fcframework.helpers.Utils;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Full-screen interstitial: the ad image for the current orientation, read from a local file,
 * with a close button in the top corner. It is the root of interstitial_layout, whose children it
 * binds once inflated. A tap on the image reports onBackgroundClicked, a tap on the close button
 * onCloseButtonClicked.
 */
public class InterstitialView extends FrameLayout {

    private ImageView adImageView;

    /**
     * Held weakly so the view does not keep its listener alive. Clicks are dropped when the
     * callback was never set or has been collected.
     */
    private WeakReference<InterstitialViewCallback> interstitialViewCallbackWeakReference = new WeakReference<>(null);

    public interface InterstitialViewCallback {
        void onCloseButtonClicked();

        void onBackgroundClicked();
    }

    /**
     * Local image files of the ad; either may be empty, but not both.
     */
    public static class InterstitialViewAdapter {
        public String portraitFilePath;
        public String landscapeFilePath;
    }

    public InterstitialView(Context context) {
        super(context);
    }

    public InterstitialView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterstitialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        adImageView = findViewById(R.id.fc_interstitial_image_view);
        adImageView.setOnClickListener(onClickListener);
        findViewById(R.id.fc_interstitial_close_button).setOnClickListener(onClickListener);
    }

    public void setInterstitialViewCallback(InterstitialViewCallback interstitialViewCallback) {
        interstitialViewCallbackWeakReference = new WeakReference<>(interstitialViewCallback);
    }

    /**
     * Shows the image matching the current orientation. A rotation recreates the dialog, which
     * fills a new view again.
     */
    public void fillViewWithData(InterstitialViewAdapter adapter) {
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        String filePath = isLandscape ? adapter.landscapeFilePath : adapter.portraitFilePath;
        if (Utils.isEmptyString(filePath)) {
            adImageView.setImageDrawable(null);
            return;
        }

        Glide.with(adImageView).load(new File(filePath)).into(adImageView);
    }

    private final View.OnClickListener onClickListener = view -> {
        InterstitialViewCallback callback = interstitialViewCallbackWeakReference.get();
        if (callback == null) {
            return;
        }

        if (view.getId() == R.id.fc_interstitial_close_button) {
            callback.onCloseButtonClicked();
        } else {
            callback.onBackgroundClicked();
        }
    };
}
