package com.melvarex.views.overview;

import android.content.Context;
import android.util.AttributeSet;

import com.melvarex.views.feedback.UserMessagePopupView;

/**
 * Free-text message form of the V1 feedback module (after a low rating in
 * {@link UserFeedbackViewV1}). It is the same form as {@link UserMessagePopupView}, under the
 * names the V1 popup uses; it is the root of {@code R.layout.user_message_popup_layout_v1}.
 */
public class UserMessagePopupViewV1 extends UserMessagePopupView {

    public interface UserMessagePopupViewV1Callback extends UserMessagePopupViewCallback {
    }

    public UserMessagePopupViewV1(Context context) {
        super(context);
    }

    public UserMessagePopupViewV1(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserMessagePopupViewV1(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Held weakly, as {@link #setUserMessagePopupViewCallback} does.
     */
    public void setUserMessagePopupViewV1Callback(UserMessagePopupViewV1Callback userMessagePopupViewV1Callback) {
        setUserMessagePopupViewCallback(userMessagePopupViewV1Callback);
    }
}
