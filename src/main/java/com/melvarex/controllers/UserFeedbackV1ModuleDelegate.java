/*
 * Wires a rating card on the overview screen to its follow-up actions. configureUserFeedbackView
 * tags the card with its entry identifier and attaches one shared callback. A positive rating
 * shows a confirm dialog whose OK runs the entry's positiveAction and marks feedback as sent. A
 * negative rating opens UserMessagePopupV1 with the same UserFeedbackManager. Both paths first
 * check that the entry still exists in GenericMagDataHolder.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.melvarex.actions.UIActionManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.UserFeedbackManager;
import com.melvarex.model.UserFeedbackEntry;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.myguitarmag.R;
import com.melvarex.views.overview.UserFeedbackViewV1;

public class UserFeedbackV1ModuleDelegate extends ContextWrapper
{
  private final UserFeedbackViewV1.UserFeedbackViewV1Callback userFeedbackViewV1Callback;
  private final GenericMagDataHolder genericMagDataHolder;
  private final UserFeedbackManager userFeedbackManager;

  public UserFeedbackV1ModuleDelegate(Context base)
  {
    super(base);

    // The anonymous callback reads genericMagDataHolder and userFeedbackManager only when it is
    // invoked, so assigning them below it still works.
    userFeedbackViewV1Callback = new UserFeedbackViewV1.UserFeedbackViewV1Callback()
    {
      @Override
      public void onPositiveFeedbackSent(final String entryId)
      {
        // A nil entry means the id no longer names an overview entry, so no dialog is shown.
        if (genericMagDataHolder.getOverviewEntryById(entryId).isNil())
          return;

        new MaterialDialog.MaterialDialogBuilder(getBaseContext())
            .withTitle(getString(R.string.app_name))
            .withMessage(getString(R.string.user_positive_feedback))
            .setPositiveButton(R.string.ok, () -> {
              // The entry is looked up again when OK is pressed and cast to UserFeedbackEntry, so
              // the id must still name a feedback entry. Cancel only closes the dialog.
              final UserFeedbackEntry userFeedbackEntry = (UserFeedbackEntry) genericMagDataHolder.getOverviewEntryById(entryId);

              UIActionManager.performUIAction(getBaseContext(), userFeedbackEntry.positiveAction);

              userFeedbackManager.setUserFeedbackSent();
            })
            .setNegativeButton(R.string.cancel)
            .build()
            .showDialog();
      }

      @Override
      public void onNegativeFeedbackSent(final String entryId)
      {
        final FragmentManager fragmentManager;
        final UserMessagePopupV1 userMessagePopupV1;

        if (genericMagDataHolder.getOverviewEntryById(entryId).isNil())
          return;

        // This cast requires the base context to be an AppCompatActivity, since the popup needs
        // its support fragment manager.
        fragmentManager = ((AppCompatActivity) getBaseContext()).getSupportFragmentManager();

        userMessagePopupV1 = new UserMessagePopupV1();
        userMessagePopupV1.setUserFeedbackManager(userFeedbackManager);
        userMessagePopupV1.show(fragmentManager, "user_message_fragment");
      }
    };

    genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
    userFeedbackManager = new UserFeedbackManager(base);
  }

  public void configureUserFeedbackView(final UserFeedbackEntry userFeedbackEntry, final UserFeedbackViewV1 userFeedbackView)
  {
    userFeedbackView.setTag(R.string.view_tag_key, userFeedbackEntry.identifier);

    userFeedbackView.setUserFeedbackViewV1Callback(userFeedbackViewV1Callback);
  }

  public boolean isUserFeedbackAvailable()
  {
    // Availability is decided entirely by UserFeedbackManager.
    return userFeedbackManager.isUserFeedbackV1Available();
  }
}
