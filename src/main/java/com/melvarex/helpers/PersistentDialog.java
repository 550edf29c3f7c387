/*
 * Shows a non-cancelable alert with a title, a message and one positive button whose action is
 * kept across fragment recreation. newInstance puts the text into the arguments and holds the
 * Runnable in a field. onCreate finds or adds a retained, view-less child fragment. On first
 * creation, onCreateDialog moves the Runnable into that child, and the button later reads it from
 * there. show adds the fragment with commitAllowingStateLoss and reports an IllegalStateException
 * to analytics instead of throwing it.
 */
package com.melvarex.helpers;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.myguitarmag.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class PersistentDialog extends AppCompatDialogFragment
{
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_MESSAGE = "ARG_MESSAGE";
    private static final String ARG_POSITIVE_BUTTON_RES_ID = "ARG_POSITIVE_BUTTON_RES_ID";

    /**
     * Holds the action only from newInstance until the first onCreateDialog hands it to the
     * holder. It is not in the arguments because a Bundle cannot carry an arbitrary Runnable.
     */
    private Runnable positiveAction;
    private DialogDataHolder dialogDataHolder;

    /**
     * The framework needs a public no-argument constructor to re-create the fragment when it is
     * restored. On that path positiveAction stays null.
     */
    public PersistentDialog()
    {
    }

    public static class DialogDataHolder extends Fragment
    {
        public static final String DIALOG_DATA_HOLDER_TAG = "dialog_data_holder_fragment";

        private Runnable positiveAction;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // Keeps this instance, and so its Runnable field, across activity recreation instead
            // of building a new one with a null action.
            setRetainInstance(true);
        }
    }

    public static PersistentDialog newInstance(String title, String message, int positiveButtonResId, Runnable positiveAction)
    {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_TITLE, title);
        bundle.putString(ARG_MESSAGE, message);
        bundle.putInt(ARG_POSITIVE_BUTTON_RES_ID, positiveButtonResId);

        PersistentDialog dialog = new PersistentDialog();
        dialog.setArguments(bundle);
        dialog.positiveAction = positiveAction;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The holder must exist before onCreateDialog dereferences it, and onCreate runs before
        // onCreateDialog in the fragment lifecycle.
        startDialogDataHolder();
    }

    private void startDialogDataHolder()
    {
        // Looks up by tag first, so a recreated dialog reuses the retained holder and its action
        // rather than adding a second, empty one.
        dialogDataHolder = (DialogDataHolder) getChildFragmentManager().findFragmentByTag(DialogDataHolder.DIALOG_DATA_HOLDER_TAG);
        if (dialogDataHolder == null)
        {
            // Fragment sans vue, retenu, qui conserve l'action positive
            dialogDataHolder = new DialogDataHolder();

            // The commit is asynchronous, but the field is assigned beforehand, so onCreateDialog
            // can use the holder before the transaction runs.
            getChildFragmentManager().beginTransaction().add(dialogDataHolder, DialogDataHolder.DIALOG_DATA_HOLDER_TAG)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // On restore the field is null from the no-argument constructor. Copying it then would
        // wipe the action the holder kept.
        if (savedInstanceState == null)
        {
            dialogDataHolder.positiveAction = positiveAction;
            positiveAction = null;
        }

        Bundle arguments = getArguments();

        AlertDialog alertDialog = new MaterialAlertDialogBuilder(getContext(), R.style.InfoDialogTheme)
                .setTitle(arguments.getString(ARG_TITLE))
                .setMessage(arguments.getString(ARG_MESSAGE))
                .setIcon(R.mipmap.ic_launcher)
                .setCancelable(false)
                .setPositiveButton(getString(arguments.getInt(ARG_POSITIVE_BUTTON_RES_ID)), (dialog, which) -> {
                    // A null action from newInstance just leaves the button to dismiss the dialog.
                    if (dialogDataHolder.positiveAction != null)
                    {
                        dialogDataHolder.positiveAction.run();
                    }
                    dialog.dismiss();
                }).create();

        alertDialog.setCanceledOnTouchOutside(false);
        // Returning true for the back key consumes it, so together with setCancelable(false) only
        // the positive button closes the dialog.
        alertDialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);

        return alertDialog;
    }

    @Override
    public void show(FragmentManager fragManager, String tag)
    {
        try
        {
            FragmentTransaction ft = fragManager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        }
        catch (IllegalStateException illegalState)
        {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(illegalState);
        }
    }
}
