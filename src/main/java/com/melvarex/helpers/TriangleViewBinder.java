package com.melvarex.helpers;

import android.text.TextUtils;
import android.view.View;

import com.melvarex.model.Issue;
import com.melvarex.views.widget.TriangleView;

import java.util.Locale;

/**
 * Builds the corner badge of a cover from an issue: the badge is shown on the issues the user owns
 * (SecureDataHandler.isIssueOwned: bought, subscribed or otherwise unlocked). It sits in the
 * top-right corner, or in the top-left one for right-to-left languages, where the reading side
 * of the cover is mirrored.
 */
public class TriangleViewBinder {

    public TriangleView.TriangleViewAdapter getTriangleViewAdapterForIssue(Issue issue) {
        TriangleView.TriangleViewAdapter triangleViewAdapter = new TriangleView.TriangleViewAdapter();

        triangleViewAdapter.triangleViewEnabled = !issue.isNil()
                && SecureDataHandler.getSecureDataHandler().isIssueOwned(issue);
        triangleViewAdapter.rotatedToLeft =
                TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;

        return triangleViewAdapter;
    }
}
