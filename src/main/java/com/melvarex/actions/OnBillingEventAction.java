package com.melvarex.actions;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.melvarex.events.BillingEvent;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.GenericConst;
import com.melvarex.myguitarmag.R;

/**
 * Tells the user what a billing step means for them, on the screen that received the
 * {@link BillingEvent}: a progress message (a Snackbar on the screen's view) while a purchase is
 * verified or purchases are restored, then the outcome in a dialog. An item already owned leads to
 * the offer to restore purchases. The outcome of a restore is shown only by the screen that shows
 * its progress. Each screen keeps its own instance, which holds the progress message it shows.
 */
public class OnBillingEventAction extends ContextWrapper {

    private Snackbar progressSnackbar;
    /**
     * Whether this screen shows a restore in progress. The outcome of a restore is told only then:
     * the restore the app runs by itself at start-up stays silent.
     */
    private boolean isRestorationShown;

    public OnBillingEventAction(Context context) {
        super(context);
    }

    /**
     * @param view a view of the resumed screen, on which progress messages are shown
     */
    public void handleBillingEvent(BillingEvent billingEvent, View view) {
        switch (billingEvent.getType()) {
            case VERIFICATION_STARTED:
                // The WorkerFragment posts this event with a delay, so the purchase may already be
                // unlocked (and the message dismissed) when it arrives: this message times out.
                showProgressMessage(R.string.billing_verification_in_progress, Snackbar.LENGTH_LONG, view);
                break;

            case PURCHASE_FAILED:
                dismissProgressMessageIfAny();
                if (billingEvent.getErrorCode() == GenericConst.BILLING_ERROR_ALREADY_OWNED) {
                    // Play says the item is owned but the app does not know it: the purchase is
                    // found again through a restore.
                    showRestoreDialog(R.string.billing_item_already_owned_message, view);
                } else if (billingEvent.getErrorCode() == GenericConst.BILLING_NETWORK_ERROR) {
                    showMessage(getString(R.string.billing_network_error_message));
                } else {
                    showMessage(getString(R.string.billing_purchase_failed_message));
                }
                break;

            case RESTORE_SUCCESS:
                if (!isRestorationShown) {
                    break;
                }
                isRestorationShown = false;
                dismissProgressMessageIfAny();
                showMessage(getRestoreSuccessMessage(billingEvent));
                break;

            case RESTORE_FAILED:
                if (!isRestorationShown) {
                    break;
                }
                isRestorationShown = false;
                dismissProgressMessageIfAny();
                if (billingEvent.getErrorCode() == GenericConst.BILLING_NETWORK_ERROR) {
                    showMessage(getString(R.string.billing_network_error_message));
                } else {
                    showMessage(getString(R.string.billing_restore_failed_message));
                }
                break;

            default:
                break;
        }
    }

    /**
     * Asks whether to restore purchases. On confirmation the restore starts in the WorkerFragment
     * and its progress message is shown on the view.
     *
     * @param messageResId the question asked, e.g. R.string.restore_dialog_message
     */
    public void showRestoreDialog(int messageResId, View view) {
        new MaterialDialog.MaterialDialogBuilder(getBaseContext())
                .withTitle(getString(R.string.app_name))
                .withMessage(getString(messageResId))
                .setPositiveButton(R.string.billing_restore_action, () -> {
                    WorkerFragment.getWorkerFragment().restorePurchasesHistory();
                    showRestorationInProgressMessage(view);
                })
                .setNegativeButton(R.string.cancel)
                .build()
                .showDialog();
    }

    /**
     * Shows the lasting "restoring" message; it stays until the restore's outcome arrives or
     * {@link #dismissProgressMessageIfAny()} is called.
     */
    public void showRestorationInProgressMessage(View view) {
        isRestorationShown = true;
        showProgressMessage(R.string.billing_restore_in_progress, Snackbar.LENGTH_INDEFINITE, view);
    }

    public void dismissProgressMessageIfAny() {
        if (progressSnackbar != null) {
            progressSnackbar.dismiss();
            progressSnackbar = null;
        }
    }

    // MARK: - Messages

    private void showProgressMessage(int messageResId, int duration, View view) {
        dismissProgressMessageIfAny();
        progressSnackbar = Snackbar.make(view, messageResId, duration);
        progressSnackbar.show();
    }

    private void showMessage(String message) {
        new MaterialDialog.MaterialDialogBuilder(getBaseContext())
                .withTitle(getString(R.string.app_name))
                .withMessage(message)
                .setPositiveButton(R.string.ok)
                .build()
                .showDialog();
    }

    /**
     * For example "Your purchases have been restored: 2 purchases and 1 subscription.", or the
     * nothing-found message when both counts are 0.
     */
    private String getRestoreSuccessMessage(BillingEvent billingEvent) {
        int managedItemsCount = billingEvent.getRestoredManagedItemsCount();
        int subscriptionsCount = billingEvent.getRestoredSubscriptionsCount();
        if (managedItemsCount == 0 && subscriptionsCount == 0) {
            return getString(R.string.billing_restore_nothing_found_message);
        }
        return getString(R.string.billing_restore_success_message,
                getResources().getQuantityString(R.plurals.billing_restored_purchases, managedItemsCount, managedItemsCount),
                getResources().getQuantityString(R.plurals.billing_restored_subscriptions, subscriptionsCount, subscriptionsCount));
    }
}
