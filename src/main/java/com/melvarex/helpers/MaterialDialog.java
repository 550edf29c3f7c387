/*
 * Wraps MaterialAlertDialogBuilder. MaterialDialogBuilder gathers a title, a message, button
 * string resource ids and optional Runnables, and build() copies them into a MaterialDialog whose
 * fields cannot change. showDialog() creates and shows a new AlertDialog from those fields on each
 * call. Tapping a button runs its action, then dismisses the dialog. Cancelling the dialog without
 * a button notifies the MaterialDialogCallback held through a weak reference.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.melvarex.myguitarmag.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.lang.ref.WeakReference;

public class MaterialDialog extends ContextWrapper {

    private final String title, message;
    private final int positiveButtonTitleResId, negativeButtonTitleResId;
    private final Runnable positiveAction, negativeAction;

    /**
     * Runs only on cancel, not when a button dismisses the dialog. It reads the reference at
     * cancel time, so a callback set after showDialog is still used.
     */
    private final DialogInterface.OnCancelListener onCancelListener = dialogInterface -> {
        if (this.materialDialogCallbackWeakReference.get() != null) {
            this.materialDialogCallbackWeakReference.get().onDialogCancelledCallback();
        }
    };

    private MaterialDialog(MaterialDialogBuilder builder) {
        super(builder.context);

        this.title = builder.title;
        this.message = builder.message;
        this.positiveButtonTitleResId = builder.positiveButtonTitleResId;
        this.positiveAction = builder.positiveAction;
        this.negativeButtonTitleResId = builder.negativeButtonTitleResId;
        this.negativeAction = builder.negativeAction;

        materialDialogCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Starts with a null referent, so cancelling before setMaterialDialogCallback notifies nobody.
     */
    private WeakReference<MaterialDialogCallback> materialDialogCallbackWeakReference;

    public void setMaterialDialogCallback(MaterialDialogCallback materialDialogCallback) {
        this.materialDialogCallbackWeakReference = new WeakReference<>(materialDialogCallback);
    }

    public void showDialog() {

        MaterialAlertDialogBuilder materialAlertDialogBuilder =
                new MaterialAlertDialogBuilder(getBaseContext(), R.style.InfoDialogTheme)
                        .setTitle(title)
                        .setMessage(message)
                        .setIcon(R.mipmap.ic_launcher)
                        .setPositiveButton(getString(positiveButtonTitleResId), (dialog, which) -> {
                            // The action runs before the dismiss. A null action leaves a button
                            // that only closes the dialog.
                            if (positiveAction != null) positiveAction.run();
                            dialog.dismiss();
                        });

        // An id of 0 means no negative button was set, and the button is left out.
        if (negativeButtonTitleResId != 0) {
            materialAlertDialogBuilder.setNegativeButton(getString(negativeButtonTitleResId), (dialog, which) -> {
                if (negativeAction != null) negativeAction.run();
                dialog.dismiss();
            });
        }

        AlertDialog alertDialog = materialAlertDialogBuilder.create();
        alertDialog.setOnCancelListener(onCancelListener);
        alertDialog.show();
    }

    public static class MaterialDialogBuilder {

        private final Context context;

        /**
         * This context becomes the base for the dialog builder and for getString.
         */
        public MaterialDialogBuilder(Context context) {
            this.context = context;
        }

        private String title, message;
        private int positiveButtonTitleResId, negativeButtonTitleResId;
        private Runnable positiveAction, negativeAction;

        public MaterialDialogBuilder withTitle(String title) {
            this.title = title;
            return this;
        }

        public MaterialDialogBuilder withMessage(String message) {
            this.message = message;
            return this;
        }

        public MaterialDialogBuilder setPositiveButton(int positiveButtonTitleResId, Runnable positiveAction) {
            this.positiveButtonTitleResId = positiveButtonTitleResId;
            this.positiveAction = positiveAction;
            return this;
        }

        /**
         * Sets only the id and leaves any action from an earlier call in place.
         */
        public MaterialDialogBuilder setPositiveButton(int positiveButtonTitleResId) {
            this.positiveButtonTitleResId = positiveButtonTitleResId;
            return this;
        }

        public MaterialDialogBuilder setNegativeButton(int negativeButtonTitleResId, Runnable negativeAction) {
            this.negativeButtonTitleResId = negativeButtonTitleResId;
            this.negativeAction = negativeAction;
            return this;
        }

        /**
         * Sets only the id and leaves any earlier negative action in place.
         */
        public MaterialDialogBuilder setNegativeButton(int negativeButtonTitleResId) {
            this.negativeButtonTitleResId = negativeButtonTitleResId;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }
    }

    public interface MaterialDialogCallback {
        void onDialogCancelledCallback();
    }
}
