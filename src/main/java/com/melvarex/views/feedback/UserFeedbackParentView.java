package com.melvarex.views.feedback;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewAnimator;

import com.melvarex.myguitarmag.R;

/**
 * Content of the feedback popup: shows one of its three steps at a time, the rating
 * ({@link UserFeedbackView}), the invitation to rate on the store ({@link PositiveFeedbackView})
 * and the free-text message ({@link UserMessagePopupView}). It is the root of
 * {@code R.layout.user_feedback_popup_layout} and finds the steps in onFinishInflate (ids
 * {@code user_feedback_view}, {@code positive_feedback_view} and {@code user_message_popup_view}).
 * The displayed index is a child index, so saving and restoring it brings back the same step
 * whatever the order of the steps in the layout.
 */
public class UserFeedbackParentView extends ViewAnimator {

    private UserFeedbackView userFeedbackView;
    private UserMessagePopupView userMessagePopupView;
    private PositiveFeedbackView positiveFeedbackView;

    public UserFeedbackParentView(Context context) {
        super(context);
    }

    public UserFeedbackParentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        userFeedbackView = findViewById(R.id.user_feedback_view);
        userMessagePopupView = findViewById(R.id.user_message_popup_view);
        positiveFeedbackView = findViewById(R.id.positive_feedback_view);
    }

    public UserFeedbackView getUserFeedbackView() {
        return userFeedbackView;
    }

    public UserMessagePopupView getUserMessagePopupView() {
        return userMessagePopupView;
    }

    public PositiveFeedbackView getPositiveFeedbackView() {
        return positiveFeedbackView;
    }

    public void showPositiveFeedbackView() {
        setDisplayedChild(indexOfChild(positiveFeedbackView));
    }

    public void showUserMessageView() {
        setDisplayedChild(indexOfChild(userMessagePopupView));
    }

    /**
     * Shows the child at that index (an index past the last child shows the first one).
     */
    public void setDisplayedChildIndex(int index) {
        setDisplayedChild(index);
    }

    public int getDisplayedChildIndex() {
        return getDisplayedChild();
    }
}
