/*
 * Shows a purchase dialog with one button labelled with the localized purchase text, plus a price
 * when newInstance was given one. Once the activity is created, it wires the button, sets the
 * label and lays a blurred snapshot of the reader over the activity content. onCreateDialog clears
 * the dialog's own dim, so that snapshot is the backdrop. A click reports to the optional callback
 * and then dismisses. onDismiss takes the overlay away again and reports the dismissal. show()
 * commits its own transaction, which allows state loss.
 */
package com.melvarex.reader;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.FastBlur;

import java.lang.ref.WeakReference;

public class BuyIssuePopup extends AppCompatDialogFragment {

    /**
     * Key of the price string in the fragment arguments, written by newInstance and read in
     * onActivityCreated.
     */
    private static final String PRICE_TEXT = "price";

    /**
     * Inflated root, kept so onActivityCreated can find the buy button inside it.
     */
    private LinearLayoutCompat buyIssuePopupView;
    /**
     * Held weakly so the popup does not keep the callback's owner alive. get() returns null once
     * the owner is collected, or while a popup the framework recreated has no callback set yet, so
     * each use checks it first.
     */
    private WeakReference<BuyIssuePopupCallback> buyIssuePopupCallbackWeakReference = new WeakReference<>(null);
    /**
     * The blurred snapshot added over the activity content, removed again when the popup is
     * dismissed.
     */
    private AppCompatImageView blurredBackgroundView;

    /**
     * The price goes into the arguments Bundle rather than a field, so the framework restores it
     * when it recreates the fragment.
     */
    public static BuyIssuePopup newInstance(String price) {
        BuyIssuePopup fragment = new BuyIssuePopup();
        Bundle args = new Bundle();
        args.putString(PRICE_TEXT, price);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs this public no-argument constructor to recreate the fragment;
     * construction with data goes through newInstance.
     */
    public BuyIssuePopup() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        buyIssuePopupView = (LinearLayoutCompat) inflater.inflate(R.layout.buy_issue_popup_layout, container);
        return buyIssuePopupView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Assumes the fragment was built by newInstance; without the key the price defaults to an
        // empty string.
        String priceText = getArguments().getString(PRICE_TEXT, "");
        TextView buyIssueButton = buyIssuePopupView.findViewById(R.id.buy_issue_button);
        buyIssueButton.setOnClickListener(onClickListener);

        String buyText = getString(R.string.purchase);

        // An empty price leaves the plain purchase text. Otherwise the two are joined by a space:
        // purchase text "Buy" and price "1.99" give "Buy 1.99".
        if (!Utils.isEmptyString(priceText)) {
            buyText = String.format("%s %s", buyText, priceText);
        }
        buyIssueButton.setText(buyText);

        // Runs once the view exists. A blurred snapshot of reader_root_view is added as a
        // full-screen view over the activity content, until the popup is dismissed.
        addBlurredBackground();
    }

    private void addBlurredBackground() {
        Bitmap blurredBitmap = FastBlur.blur(getActivity().findViewById(R.id.reader_root_view));

        AppCompatImageView appCompatImageView = new AppCompatImageView(getContext());
        appCompatImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        appCompatImageView.setImageDrawable(new BitmapDrawable(getResources(), blurredBitmap));
        blurredBackgroundView = appCompatImageView;
        // addContentView stacks the image above the existing content at full width and height. The
        // reference kept in blurredBackgroundView is how onDismiss finds it again.
        getActivity().addContentView(appCompatImageView,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * The callback is told about the click before dismiss() is called, so onBuyIssueButtonClicked
     * comes ahead of the onDialogDismissed that the dismissal triggers.
     */
    private final View.OnClickListener onClickListener = view -> {
        if (buyIssuePopupCallbackWeakReference.get() != null) {
            buyIssuePopupCallbackWeakReference.get().onBuyIssueButtonClicked();
        }
        dismiss();
    };

    /**
     * Replaces any earlier callback. A recreated popup starts with an empty reference, so this has
     * to be called again after recreation.
     */
    public void setBuyIssuePopupCallback(BuyIssuePopupCallback buyIssuePopupCallback) {
        this.buyIssuePopupCallbackWeakReference = new WeakReference<>(buyIssuePopupCallback);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature has to be requested before content is added to the window, which is why
        // this happens while the dialog is being created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Without the usual dim, the blurred overlay added in onActivityCreated is the only thing
        // behind the dialog.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setWindowAnimations(R.style.DialogAnimationFade);
        return dialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Committing with state loss lets the popup be added even after the activity has saved its
        // state. Any IllegalStateException that still occurs is only printed, and the popup is
        // then not shown.
        try {
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            fragmentTransaction.add(this, tag);
            fragmentTransaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        dialog.cancel();
        // The parent check skips removal when the overlay was never added or is already detached,
        // so a second dismissal does nothing here.
        if (blurredBackgroundView != null && blurredBackgroundView.getParent() != null) {
            ((ViewGroup) blurredBackgroundView.getParent()).removeView(blurredBackgroundView);
        }
        // The callback hears about the dismissal only after the overlay is gone.
        if (buyIssuePopupCallbackWeakReference.get() != null) {
            buyIssuePopupCallbackWeakReference.get().onDialogDismissed();
        }
    }

    /**
     * True only while a dialog exists, is on screen, and the fragment is not being removed.
     */
    public boolean isPopupShowing() {
        return getDialog() != null &&
                getDialog().isShowing() &&
                !isRemoving();
    }

    /**
     * Implemented by whoever shows the popup; both methods are called on the main thread from the
     * listeners above.
     */
    public interface BuyIssuePopupCallback {
        void onBuyIssueButtonClicked();

        void onDialogDismissed();
    }
}
