package com.melvarex.views.feedback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.melvarex.myguitarmag.R;

import java.lang.ref.WeakReference;

/**
 * Free-text message form: a title, a text field and cancel / send buttons. It finds its children
 * in onFinishInflate (ids {@code message_edit_text}, {@code negative_button} and
 * {@code positive_button}); its LinearLayout attributes in the layout place them. The owner reads
 * the text with {@link #getMessage()} when send is tapped.
 */
public class UserMessagePopupView extends LinearLayout {

    public interface UserMessagePopupViewCallback {
        void onSendButtonClicked();

        void onCancelButtonClicked();
    }

    private EditText messageEditText;

    /**
     * Held weakly, so the caller must keep its own reference for taps to be delivered.
     */
    private WeakReference<UserMessagePopupViewCallback> userMessagePopupViewCallbackWeakReference;

    public UserMessagePopupView(Context context) {
        super(context);
    }

    public UserMessagePopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserMessagePopupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        messageEditText = findViewById(R.id.message_edit_text);
        findViewById(R.id.negative_button).setOnClickListener(onClickListener);
        findViewById(R.id.positive_button).setOnClickListener(onClickListener);

        userMessagePopupViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setUserMessagePopupViewCallback(UserMessagePopupViewCallback userMessagePopupViewCallback) {
        userMessagePopupViewCallbackWeakReference = new WeakReference<>(userMessagePopupViewCallback);
    }

    /**
     * @return the text typed so far, trimmed ("" when nothing was typed)
     */
    public String getMessage() {
        return messageEditText.getText().toString().trim();
    }

    /**
     * Puts a text back in the field (for example after a re-creation); null empties it.
     */
    public void setMessage(String message) {
        messageEditText.setText(message);
    }

    private final OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            UserMessagePopupViewCallback userMessagePopupViewCallback = userMessagePopupViewCallbackWeakReference.get();

            if (userMessagePopupViewCallback == null) {
                return;
            }

            if (view.getId() == R.id.positive_button) {
                userMessagePopupViewCallback.onSendButtonClicked();
            } else {
                userMessagePopupViewCallback.onCancelButtonClicked();
            }
        }
    };
}
