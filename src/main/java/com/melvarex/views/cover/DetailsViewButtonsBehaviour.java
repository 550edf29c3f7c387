/*
 * Keeps an IssueDetailsButtonsView straddling the top edge of a sibling NestedScrollView. Whenever
 * that scroll view changes, the child's Y becomes the scroll view's Y minus half the child's
 * measured height, e.g. 600 and 120 give 540.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

public class DetailsViewButtonsBehaviour extends CoordinatorLayout.Behavior<IssueDetailsButtonsView> {
    public DetailsViewButtonsBehaviour(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, IssueDetailsButtonsView child, View dependency) {
        return dependency instanceof NestedScrollView;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, IssueDetailsButtonsView child, View dependency) {
        float y = dependency.getY() - (child.getMeasuredHeight() >> 1);
        child.setY(y);
        return false;
    }
}
