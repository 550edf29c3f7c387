/*
 * Shows a no-title dialog where the user types a feedback message and can send it or cancel. Its
 * view reports button presses through a callback: a non-empty message is sent as a monitoring
 * message, a thank-you toast appears, an optional feedback manager is marked as sent, and the
 * dialog closes. The typed text is saved on state save and put back after recreation. Showing goes
 * through its own fragment transaction, so a late call does not throw.
 */
package com.melvarex.controllers;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.actions.MonitoringManager;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.UserFeedbackManager;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.overview.UserMessagePopupViewV1;

public class UserMessagePopupV1 extends AppCompatDialogFragment {

    /**
     * Bundle key for the typed text. It is written in onSaveInstanceState and read back in
     * onActivityCreated.
     */
    private static final String MESSAGE_TEXT = "messageText";

    private UserMessagePopupViewV1 userMessagePopupViewV1;

    private UserFeedbackManager userFeedbackManager;

    private final UserMessagePopupViewV1.UserMessagePopupViewV1Callback userMessagePopupViewV1Callback = new UserMessagePopupViewV1.UserMessagePopupViewV1Callback() {
        @Override
        public void onSendButtonClicked() {
            String message = userMessagePopupViewV1.getMessage();
            // An empty message does nothing, so the dialog stays open until the user types text or
            // cancels.
            if (!Utils.isEmptyString(message)) {
                MonitoringManager.sendMonitoringMessage(getContext().getApplicationContext(), MonitoringManager.MonitoringActionType.USER_FEEDBACK, message);
                Toast.makeText(getContext(),
                        getString(R.string.user_negative_feedback),
                        Toast.LENGTH_LONG).show();
                // The manager is set only through setUserFeedbackManager and may never be set, so
                // a null manager just skips marking feedback as sent.
                if (userFeedbackManager != null) {
                    userFeedbackManager.setUserFeedbackSent();
                }
                dismiss();
            }
        }

        @Override
        public void onCancelButtonClicked() {
            dismiss();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        userMessagePopupViewV1 = (UserMessagePopupViewV1) inflater.inflate(R.layout.user_message_popup_layout_v1, container);

        // The callback is attached here, so button presses are handled only once the view has been
        // created.
        userMessagePopupViewV1.setUserMessagePopupViewV1Callback(userMessagePopupViewV1Callback);

        return userMessagePopupViewV1;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restored text is set here, after onCreateView, so userMessagePopupViewV1 already exists.
        if (savedInstanceState != null) {
            String messageText = savedInstanceState.getString(MESSAGE_TEXT);
            userMessagePopupViewV1.setMessage(messageText);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog theDialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature is requested on the dialog's window before it is returned.
        theDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return theDialog;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(MESSAGE_TEXT, userMessagePopupViewV1.getMessage());
    }

    /**
     * Adding the fragment with commitAllowingStateLoss lets the dialog be shown even after the
     * host has saved its state. An IllegalStateException from the transaction is reported to
     * analytics and not rethrown.
     */
    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        try {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(this, tag);
            fragmentTransaction.commitAllowingStateLoss();

        } catch (IllegalStateException ex) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(ex);
        }
    }

    void setUserFeedbackManager(UserFeedbackManager manager) {
        userFeedbackManager = manager;
    }
}
