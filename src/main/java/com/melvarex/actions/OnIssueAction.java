package com.melvarex.actions;

import android.app.Activity;

import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.Issue;

/**
 * What a tap on an issue cover of a list does (rubric grid, rubric previews, search results,
 * library): an issue the user owns that is on the device opens in the reader; any other issue
 * opens its details screen (OPEN_ISSUE_VIEW with "contentId"), where it can be bought, previewed,
 * downloaded or followed while downloading.
 */
public class OnIssueAction {

    private final Activity activity;

    public OnIssueAction(Activity activity) {
        this.activity = activity;
    }

    public void actionPerformedOnCover(Issue issue) {
        // The ownership gate comes first: a preview on the device does not open the full issue.
        if (SecureDataHandler.getSecureDataHandler().isIssueOwned(issue)
                && LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(issue)) {
            new ReadIssueAction(activity).execute(issue);
            return;
        }

        UIAction openIssueViewAction = new UIAction(UIAction.UIActionType.OPEN_ISSUE_VIEW);
        openIssueViewAction.addParameter("contentId", issue.contentId);
        UIActionManager.performUIAction(activity, openIssueViewAction);
    }
}
