package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.melvarex.myguitarmag.R;

/**
 * The Settings screen's part of the storage location choice. When the "external storage" switch
 * changes, GenericMagDataHolder's active root directory (internal or SD card storage) changes and
 * the issues already downloaded stay in the other root: this helper asks whether to move them to
 * the active root, starts WorkerFragment.transferAppFiles() on confirmation (which posts the
 * WorkerEvents "transfer_started_task" and "transfer_completed_task"), and shows the transfer's
 * progress and end on the screen's view. Each screen keeps its own instance, which holds the
 * progress message it shows.
 */
public class StorageOptionHelper extends ContextWrapper {

    private Snackbar progressSnackbar;

    /**
     * @param context the screen's context (the confirmation is a dialog)
     */
    public StorageOptionHelper(Context context) {
        super(context);
    }

    /**
     * Asks whether to move the downloaded issues to the active storage; on confirmation the
     * transfer starts and its progress message is shown on the view.
     *
     * @param messageResId the question asked, e.g. R.string.move_to_external_storage_message
     */
    public void showContentTransferDialog(int messageResId, View view) {
        new MaterialDialog.MaterialDialogBuilder(getBaseContext())
                .withTitle(getString(R.string.app_name))
                .withMessage(getString(messageResId))
                .setPositiveButton(R.string.transfer_content_action, () -> {
                    WorkerFragment.getWorkerFragment().transferAppFiles();
                    showTransferInProgressMessage(view);
                })
                .setNegativeButton(R.string.cancel)
                .build()
                .showDialog();
    }

    /**
     * Shows the lasting "transfer in progress" message; it stays until
     * {@link #handleContentTransferCompletion(View)}.
     */
    public void showTransferInProgressMessage(View view) {
        dismissProgressMessageIfAny();
        progressSnackbar = Snackbar.make(view, R.string.transfer_content_in_progress, Snackbar.LENGTH_INDEFINITE);
        progressSnackbar.show();
    }

    /**
     * Replaces the progress message with the "transfer completed" one.
     */
    public void handleContentTransferCompletion(View view) {
        dismissProgressMessageIfAny();
        Snackbar.make(view, R.string.transfer_content_completed, Snackbar.LENGTH_LONG).show();
    }

    private void dismissProgressMessageIfAny() {
        if (progressSnackbar != null) {
            progressSnackbar.dismiss();
            progressSnackbar = null;
        }
    }
}
