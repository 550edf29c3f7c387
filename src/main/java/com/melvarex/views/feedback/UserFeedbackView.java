package com.melvarex.views.feedback;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.melvarex.myguitarmag.R;

import java.lang.ref.WeakReference;

/**
 * Rating step of the feedback popup: a text, a rating bar and a validate button. Unlike
 * {@link com.melvarex.views.overview.UserFeedbackViewV1}, which decides itself between a good and
 * a bad rating, it reports the raw rating (0 when no star is chosen) and leaves the decision to
 * its owner. It finds its children in onFinishInflate (ids {@code rating_bar} and
 * {@code validate_button}); its LinearLayout attributes in the layout place them.
 */
public class UserFeedbackView extends LinearLayout {

    public interface UserFeedbackViewCallback {
        void onRatingValidated(float rating);
    }

    private RatingBar ratingBar;

    /**
     * Held weakly, so the caller must keep its own reference for taps to be delivered.
     */
    private WeakReference<UserFeedbackViewCallback> userFeedbackViewCallbackWeakReference;

    public UserFeedbackView(Context context) {
        super(context);
    }

    public UserFeedbackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserFeedbackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ratingBar = findViewById(R.id.rating_bar);
        findViewById(R.id.validate_button).setOnClickListener(onClickListener);

        userFeedbackViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setUserFeedbackViewCallback(UserFeedbackViewCallback userFeedbackViewCallback) {
        userFeedbackViewCallbackWeakReference = new WeakReference<>(userFeedbackViewCallback);
    }

    private final OnClickListener onClickListener = view -> {
        if (userFeedbackViewCallbackWeakReference.get() != null) {
            userFeedbackViewCallbackWeakReference.get().onRatingValidated(ratingBar.getRating());
        }
    };
}
