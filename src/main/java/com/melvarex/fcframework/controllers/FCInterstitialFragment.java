/*
 * Shows a full-screen image ad in a dialog, which closes on the close button, after a tap on the
 * image, or when an optional timer ends. The ad parameters and the timer live in a retained child
 * fragment, the holder, so they survive configuration changes while the dialog itself is rebuilt.
 * onCreate finds or adds the holder, and onCreateView inflates the ad view. onActivityCreated then
 * moves the parameters into the holder, fills the view, locks the orientation and starts the timer
 * once. Dismissing resets the activity to full sensor orientation.
 */
package com.melvarex.fcframework.controllers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.fcframework.R;
import com.melvarex.fcframework.helpers.Utils;
import com.melvarex.fcframework.model.AdOrientation;
import com.melvarex.fcframework.model.FCInterstitialListener;
import com.melvarex.fcframework.model.FCInterstitialParams;
import com.melvarex.fcframework.views.InterstitialView;

import java.util.Objects;

public class FCInterstitialFragment extends AppCompatDialogFragment {
    private FCInterstitialParams fcInterstitialParams;
    private InterstitialView interstitialView;
    private InterstitialDataHolder holder;

    /**
     * Receives the view's two clicks; each one ends in dismiss, and only the background tap
     * reports a click to the listener.
     */
    private final InterstitialView.InterstitialViewCallback interstitialViewCallback = new InterstitialView.InterstitialViewCallback() {
        @Override
        public void onCloseButtonClicked() {
            dismiss();
        }

        @Override
        public void onBackgroundClicked() {
            // On ouvre une page web si click
            Utils.openWebPageInBrowser(getContext(), holder.getRedirectionURL());
            // Utils skips the browser when the URL is empty or no app can open it; the listener is
            // optional, and the dialog closes in every case.
            if (holder.getFcInterstitialListener() != null) {
                holder.getFcInterstitialListener().onAdClicked();
            }
            dismiss();
        }
    };

    /**
     * Kept public and argument-free because the framework recreates fragments through this
     * constructor.
     */
    public FCInterstitialFragment() {
    }

    public static FCInterstitialFragment newInstance(FCInterstitialParams fcInterstitialParams) {
        FCInterstitialFragment fragment = new FCInterstitialFragment();
        // The params are kept in a plain field, not in arguments, so only the first instance has
        // them. onActivityCreated moves them into the retained holder, which keeps them across a
        // recreation; they do not outlive the process.
        fragment.fcInterstitialParams = fcInterstitialParams;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full-screen theme set here is what getTheme returns in onCreateDialog.
        setStyle(STYLE_NO_FRAME, R.style.FullScreenDialogTheme);
        startDialogDataHolder();
    }

    private void startDialogDataHolder() {
        // After a recreation the child manager brings the retained holder back under its tag, so a
        // new one is added only the first time. The reference is kept at once, before the
        // asynchronous commit runs, so onActivityCreated can fill it.
        holder = (InterstitialDataHolder) getChildFragmentManager().findFragmentByTag(InterstitialDataHolder.INTERSTITIAL_DATA_HOLDER_TAG);
        if (holder == null) {
            holder = new InterstitialDataHolder();
            getChildFragmentManager().beginTransaction().add(holder, InterstitialDataHolder.INTERSTITIAL_DATA_HOLDER_TAG).commitAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root of the layout must be an InterstitialView, because the result is cast to it.
        interstitialView = (InterstitialView) inflater.inflate(R.layout.interstitial_layout, container);
        interstitialView.setInterstitialViewCallback(interstitialViewCallback);
        return interstitialView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // the retained holder keeps the params across configuration changes
        if (savedInstanceState == null) {
            holder.fcInterstitialParams = fcInterstitialParams;
            fcInterstitialParams = null;
        }
        // Restored after the process was killed: the holder comes back without params, so there
        // is no ad left to show and the dialog closes.
        if (holder.fcInterstitialParams == null) {
            dismissAllowingStateLoss();
            return;
        }
        InterstitialView.InterstitialViewAdapter viewAdapter = new InterstitialView.InterstitialViewAdapter();
        // Each orientation falls back to the other image when its own path is empty: with only a
        // landscape path, both slots get the landscape image.
        viewAdapter.portraitFilePath = Utils.isEmptyString(holder.getPortraitImagePath()) ? holder.getLandscapeImagePath() : holder.getPortraitImagePath();
        viewAdapter.landscapeFilePath = Utils.isEmptyString(holder.getLandscapeImagePath()) ? holder.getPortraitImagePath() : holder.getLandscapeImagePath();
        interstitialView.fillViewWithData(viewAdapter);
        configureOrientation();
        // A duration of zero or less means no automatic close. The flag stops a second timer when
        // the dialog is rebuilt after rotation, since the retained holder still runs the first
        // one.
        if (holder.getDurationInSeconds() > 0) {
            if (!holder.countDownStarted) {
                holder.startCountDown();
            }
        }
    }

    private void configureOrientation() {
        // Only the two locked modes change the activity; any other AdOrientation leaves its
        // current setting. The sensor variants still allow both portrait or both landscape
        // directions.
        switch (holder.getAdOrientation()) {
            case PORTRAIT_ONLY:
                Objects.requireNonNull(getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            case LANDSCAPE_ONLY:
                Objects.requireNonNull(getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            default:
                break;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext(), getTheme());
        Objects.requireNonNull(dialog.getWindow()).getAttributes().windowAnimations = R.style.DialogAnimationSlide;
        return dialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Sets FULL_SENSOR after any dismissal, whatever orientation the activity had before the
        // ad locked it.
        dialog.cancel();
        Objects.requireNonNull(getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    /**
     * Headless fragment kept across configuration changes by setRetainInstance; it holds the
     * params, the timer and its started flag, none of which survive the process being killed.
     * Being static, it holds no reference to one dialog instance, which would be stale after a
     * rebuild; the timer finds the current one through getParentFragment.
     */
    public static class InterstitialDataHolder extends Fragment {

        private static final String INTERSTITIAL_DATA_HOLDER_TAG = "interstitial_data_holder_fragment";

        private FCInterstitialParams fcInterstitialParams;
        private boolean countDownStarted;
        private CountDownTimer countDownTimer;

        /**
         * These accessors read fcInterstitialParams without a null check; onActivityCreated
         * returns early when it is null, before any of them run.
         */
        private AdOrientation getAdOrientation() {
            return fcInterstitialParams.getAdOrientation();
        }

        public int getDurationInSeconds() {
            return fcInterstitialParams.getDurationInSeconds();
        }

        private String getPortraitImagePath() {
            return fcInterstitialParams.getPortraitImagePath();
        }

        private String getLandscapeImagePath() {
            return fcInterstitialParams.getLandscapeImagePath();
        }

        private String getRedirectionURL() {
            return fcInterstitialParams.getRedirectionURL();
        }

        private FCInterstitialListener getFcInterstitialListener() {
            return fcInterstitialParams.getFcInterstitialListener();
        }

        private void startCountDown() {
            // SECOND_IN_MILLIS is a long, so the product is computed in long arithmetic: 8 seconds
            // gives an 8000 ms timer ticking every 1000 ms.
            countDownTimer = new CountDownTimer(DateUtils.SECOND_IN_MILLIS * fcInterstitialParams.getDurationInSeconds(), DateUtils.SECOND_IN_MILLIS) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    // The parent is looked up when the timer ends, because it may have been
                    // recreated since the timer started. With no parent, nothing is closed. The
                    // app may be in the background by then, its state saved, so the close allows
                    // state loss.
                    FCInterstitialFragment parentFragment = (FCInterstitialFragment) getParentFragment();
                    if (parentFragment != null) {
                        parentFragment.dismissAllowingStateLoss();
                    }
                    countDownStarted = false;
                }
            };
            countDownTimer.start();
            countDownStarted = true;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Stops a still-running timer so onFinish cannot fire for a holder that is gone; the
            // timer is null when the duration was zero or less.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
        }
    }
}
