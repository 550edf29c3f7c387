/*
 * Stand-in for Smart AdServer: com.smartadserver.android.library.ui.SASInterstitialManager, the
 * interstitial loader. Only the members SASInterstitialHelper reaches by reflection. Instead of an
 * ad it shows a plain full-screen placeholder: a solid grey screen with the word "Ad", closed by
 * a tap or the back key.
 */
package com.smartadserver.android.library.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.smartadserver.android.library.model.SASAdPlacement;

/**
 * Loads asynchronously on the main thread and reports through the listener. A placement that is
 * not set fails with onInterstitialAdFailedToLoad. show() needs an Activity context.
 */
public class SASInterstitialManager {
    private final Context context;
    private final SASAdPlacement adPlacement;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private InterstitialListener interstitialListener;
    private boolean isLoaded;
    private Dialog dialog;

    /**
     * Load results, called on the main thread.
     */
    public interface InterstitialListener {
        void onInterstitialAdLoaded(SASInterstitialManager interstitialManager);

        void onInterstitialAdFailedToLoad(SASInterstitialManager interstitialManager, Exception exception);
    }

    public SASInterstitialManager(Context context, SASAdPlacement adPlacement) {
        this.context = context;
        this.adPlacement = adPlacement;
    }

    public void setInterstitialListener(InterstitialListener interstitialListener) {
        this.interstitialListener = interstitialListener;
    }

    public void loadAd() {
        mainHandler.post(() -> {
            isLoaded = adPlacement.isSet();
            if (interstitialListener == null) {
                return;
            }
            if (isLoaded) {
                interstitialListener.onInterstitialAdLoaded(this);
            } else {
                interstitialListener.onInterstitialAdFailedToLoad(this, new Exception("No ad for " + adPlacement));
            }
        });
    }

    /**
     * Shows the placeholder once per load; does nothing before a successful load.
     */
    public void show() {
        if (!isLoaded) {
            return;
        }
        isLoaded = false;

        TextView placeholderView = new TextView(context);
        placeholderView.setText("Ad");
        placeholderView.setGravity(Gravity.CENTER);
        placeholderView.setTextColor(Color.WHITE);
        placeholderView.setTypeface(Typeface.DEFAULT_BOLD);
        placeholderView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48);
        placeholderView.setBackgroundColor(Color.parseColor("#616161"));

        Dialog placeholderDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        placeholderDialog.setContentView(placeholderView);
        placeholderDialog.setCancelable(true);
        placeholderView.setOnClickListener(view -> placeholderDialog.dismiss());
        placeholderDialog.show();
        dialog = placeholderDialog;
    }

    public void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
        interstitialListener = null;
        isLoaded = false;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
