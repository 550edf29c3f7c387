/*
 * A dialog that asks for a star rating and then branches. A rating of three or more shows a view
 * leading to the app store page, and a lower one shows a free-text message form. The parent view
 * swaps between its child views by index. That index and any typed message are saved and restored,
 * so recreation keeps the user's place. Sending marks feedback as sent through
 * UserFeedbackManager, and show commits its own transaction so it can run even after the host's
 * state has been saved.
 */
package com.melvarex.controllers;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.actions.MonitoringManager;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.UserFeedbackManager;
import com.melvarex.model.AppParameters;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.feedback.PositiveFeedbackView;
import com.melvarex.views.feedback.UserFeedbackParentView;
import com.melvarex.views.feedback.UserFeedbackView;
import com.melvarex.views.feedback.UserMessagePopupView;

public class UserFeedbackPopup extends AppCompatDialogFragment
{
  private static final String VIEW_INDEX = "viewIndex";
  private static final String MESSAGE_TEXT = "messageText";
  private UserFeedbackParentView userFeedbackParentView;
  private UserMessagePopupView userMessagePopupView;
  private UserFeedbackManager userFeedbackManager;
  /**
   * Rating 0 means no star was chosen, so only a toast appears and the view stays. Ratings 1 and 2
   * go to the message form, and 3 or above go to the positive view.
   */
  private final UserFeedbackView.UserFeedbackViewCallback userFeedbackViewCallback = rating -> {
    if (rating == 0)
    {
      Toast.makeText(getContext(), getString(R.string.you_need_to_assign_rating), Toast.LENGTH_SHORT).show();
      return;
    }

    if (rating >= 3)
      userFeedbackParentView.showPositiveFeedbackView();
    else
      userFeedbackParentView.showUserMessageView();
  };
  private final UserMessagePopupView.UserMessagePopupViewCallback userMessagePopupViewCallback = new UserMessagePopupView.UserMessagePopupViewCallback()
  {
    @Override
    public void onSendButtonClicked()
    {
      final String userFeedbackMessage;

      userFeedbackMessage = userMessagePopupView.getMessage();

      // An empty message does nothing, leaving the dialog open so the user can type or cancel.
      if (!Utils.isEmptyString(userFeedbackMessage))
      {
        MonitoringManager.sendMonitoringMessage(getContext().getApplicationContext(), MonitoringManager.MonitoringActionType.USER_FEEDBACK, userFeedbackMessage);
        Toast.makeText(getContext(), getString(R.string.user_negative_feedback), Toast.LENGTH_LONG).show();

        // The manager is only created in onActivityCreated, so this check covers a click that
        // arrives before then.
        if (userFeedbackManager != null)
          userFeedbackManager.setUserFeedbackSent();

        dismiss();
      }
    }

    @Override
    public void onCancelButtonClicked()
    {
      dismiss();
    }
  };
  private final PositiveFeedbackView.PositiveFeedbackViewCallback positiveFeedbackViewCallback = new PositiveFeedbackView.PositiveFeedbackViewCallback()
  {
    @Override
    public void onSendButtonClicked()
    {
      final UIAction uiAction;

      uiAction = new UIAction(UIAction.UIActionType.OPEN_WEB_PAGE_EXTERNALLY);
      // The store page opens outside the app through the action_url parameter. Feedback counts as
      // sent as soon as the page is launched.
      uiAction.addParameter("action_url", AppParameters.APP_STORE_PAGE_URL);
      UIActionManager.performUIAction(getActivity(), uiAction);
      userFeedbackManager.setUserFeedbackSent();
      dismiss();
    }

    @Override
    public void onCancelButtonClicked()
    {
      dismiss();
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    userFeedbackParentView = (UserFeedbackParentView) inflater.inflate(R.layout.user_feedback_popup_layout, container);
    return userFeedbackParentView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    // Created here rather than in a field initializer because it needs the attached activity.
    userFeedbackManager = new UserFeedbackManager(getActivity());

    userFeedbackParentView.getUserFeedbackView().setUserFeedbackViewCallback(userFeedbackViewCallback);

    userMessagePopupView = userFeedbackParentView.getUserMessagePopupView();
    userMessagePopupView.setUserMessagePopupViewCallback(userMessagePopupViewCallback);

    userFeedbackParentView.getPositiveFeedbackView().setPositiveFeedbackViewCallback(positiveFeedbackViewCallback);

    int index;
    final String userFeedbackMessage;

    // Child 1 is shown on first open; a restored index replaces it.
    index = 1;

    if (savedInstanceState != null)
    {
      index = savedInstanceState.getInt(VIEW_INDEX);
      userFeedbackParentView.setDisplayedChildIndex(index);

      // The typed message is restored even when another child is showing, so going back to the
      // form keeps the earlier text.
      userFeedbackMessage = savedInstanceState.getString(MESSAGE_TEXT);
      userMessagePopupView.setMessage(userFeedbackMessage);
    }

    userFeedbackParentView.setDisplayedChildIndex(index);
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    final Dialog dialog;

    dialog = super.onCreateDialog(savedInstanceState);
    // A window feature must be requested before the dialog's content is set, which is why it
    // happens here rather than after the view exists.
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    return dialog;
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState)
  {
    super.onSaveInstanceState(outState);

    outState.putInt(VIEW_INDEX, userFeedbackParentView.getDisplayedChildIndex());
    outState.putString(MESSAGE_TEXT, userMessagePopupView.getMessage());
  }

  /**
   * Commits with commitAllowingStateLoss instead of the default show, so the dialog can be added
   * even after the activity has saved its state.
   */
  @Override
  public void show(final FragmentManager manager, final String tag)
  {
    try
    {
      final FragmentTransaction transaction;

      transaction = manager.beginTransaction();
      transaction.add(this, tag);
      transaction.commitAllowingStateLoss();
    }
    catch (IllegalStateException illegalStateException)
    {
      // Any IllegalStateException is reported to analytics, and the dialog is then not shown.
      AnalyticsManager.getAnalyticsManagerInstance().reportException(illegalStateException);
    }
  }
}
