package com.melvarex.views.feedback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.melvarex.myguitarmag.R;

import java.lang.ref.WeakReference;

/**
 * Thanks for a good rating with an invitation to rate the app on the store: a text and cancel /
 * rate buttons. It finds its buttons in onFinishInflate (ids {@code negative_button} and
 * {@code positive_button}); its LinearLayout attributes in the layout place the children.
 */
public class PositiveFeedbackView extends LinearLayout {

    public interface PositiveFeedbackViewCallback {
        void onSendButtonClicked();

        void onCancelButtonClicked();
    }

    /**
     * Held weakly, so the caller must keep its own reference for taps to be delivered.
     */
    private WeakReference<PositiveFeedbackViewCallback> positiveFeedbackViewCallbackWeakReference;

    public PositiveFeedbackView(Context context) {
        super(context);
    }

    public PositiveFeedbackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PositiveFeedbackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        findViewById(R.id.negative_button).setOnClickListener(onClickListener);
        findViewById(R.id.positive_button).setOnClickListener(onClickListener);

        positiveFeedbackViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setPositiveFeedbackViewCallback(PositiveFeedbackViewCallback positiveFeedbackViewCallback) {
        positiveFeedbackViewCallbackWeakReference = new WeakReference<>(positiveFeedbackViewCallback);
    }

    private final OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            PositiveFeedbackViewCallback positiveFeedbackViewCallback = positiveFeedbackViewCallbackWeakReference.get();

            if (positiveFeedbackViewCallback == null) {
                return;
            }

            if (view.getId() == R.id.positive_button) {
                positiveFeedbackViewCallback.onSendButtonClicked();
            } else {
                positiveFeedbackViewCallback.onCancelButtonClicked();
            }
        }
    };
}
