/*
 * Collects sign-in input and forwards the form's taps to a callback. onFinishInflate finds the
 * child views and attaches one shared click listener to the three buttons; that listener works out
 * which button was tapped and calls the matching callback method. fillViewWithData sets the texts
 * and whether the two secondary buttons show, while setLoaderVisible swaps the login button for
 * the progress bar during a sign-in. Each set call replaces the callback, and until one is set the
 * taps are dropped.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvarex.myguitarmag.R;

import java.lang.ref.WeakReference;

/**
 * The editor (publisher) subscription login form: a title, a description, the login and password
 * fields with the login button, a loader shown while the sign-in runs, and the forgotten-password
 * link and create-account button. The view {@code login_layout} of
 * {@code R.layout.editor_subscription_layout}; the taps go to a weakly held callback.
 */
public class EditorSubscriptionLoginView extends LinearLayout {

    /**
     * Each tap calls exactly one of these methods, on the main thread where click events run.
     */
    public interface EditorSubscriptionLoginViewCallback {
        /**
         * The login button was tapped with these field values (the login trimmed).
         */
        void onLoginAction(String login, String password);

        void onForgottenPasswordLinkClicked();

        void onCreateAccountButtonClicked();
    }

    private TextView titleTextView;
    private TextView descriptionTextView;
    private EditText loginEditText;
    private EditText passwordEditText;
    /**
     * The listener compares the tapped view by identity with these fields, so they must be the
     * same instances that received the listener below.
     */
    private TextView loginButton;
    private ProgressBar progressBar;
    private TextView forgottenPasswordButton;
    private TextView createAccountButton;

    /**
     * Held weakly: the owner keeps its own reference. Without a callback the taps do nothing.
     */
    private WeakReference<EditorSubscriptionLoginViewCallback> editorSubscriptionLoginViewCallbackWeakReference;

    public EditorSubscriptionLoginView(@NonNull Context context) {
        super(context);
    }

    public EditorSubscriptionLoginView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public EditorSubscriptionLoginView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        titleTextView = findViewById(R.id.title_text_view);
        descriptionTextView = findViewById(R.id.description_text_view);
        loginEditText = findViewById(R.id.login_edit_text);
        passwordEditText = findViewById(R.id.password_edit_text);
        loginButton = findViewById(R.id.login_button);
        progressBar = findViewById(R.id.progress_bar);
        forgottenPasswordButton = findViewById(R.id.forgotten_password_button);
        createAccountButton = findViewById(R.id.create_account_button);

        // A single listener serves all three buttons; the dispatch on the tapped view happens at
        // tap time.
        loginButton.setOnClickListener(onClickListener);
        forgottenPasswordButton.setOnClickListener(onClickListener);
        createAccountButton.setOnClickListener(onClickListener);

        // Starting with an empty reference lets the listener call get() safely before any callback
        // is set.
        editorSubscriptionLoginViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setEditorSubscriptionLoginViewCallback(EditorSubscriptionLoginViewCallback editorSubscriptionLoginViewCallback) {
        // Replaces any earlier callback; passing null makes later taps do nothing.
        this.editorSubscriptionLoginViewCallbackWeakReference = new WeakReference<>(editorSubscriptionLoginViewCallback);
    }

    /**
     * Leaves the typed field values and the loader state as they are. An adapter whose flags were
     * never set has both booleans false, so both secondary buttons end up hidden.
     */
    public void fillViewWithData(@NonNull EditorSubscriptionLoginViewAdapter editorSubscriptionLoginViewAdapter) {
        titleTextView.setText(editorSubscriptionLoginViewAdapter.title);
        descriptionTextView.setText(editorSubscriptionLoginViewAdapter.description);
        setForgottenPasswordLinkVisible(editorSubscriptionLoginViewAdapter.isForgottenPasswordLinkVisible);
        setCreateAnAccountButtonVisible(editorSubscriptionLoginViewAdapter.isCreateAccountButtonVisible);
    }

    /**
     * While the loader is shown the login button is hidden, so a sign-in cannot be sent twice.
     */
    public void setLoaderVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The two visibilities are always opposite: exactly one of loader and login button is on
        // screen.
        loginButton.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    public void setForgottenPasswordLinkVisible(boolean visible) {
        // GONE also frees the space in the layout, unlike INVISIBLE.
        forgottenPasswordButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setCreateAnAccountButtonVisible(boolean visible) {
        createAccountButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private final OnClickListener onClickListener = view -> {
        // Read once into a local so the target cannot be collected between the null check and the
        // call.
        EditorSubscriptionLoginViewCallback callback = editorSubscriptionLoginViewCallbackWeakReference.get();
        if (callback == null) {
            return;
        }

        if (view == loginButton) {
            // Only the login is trimmed, for example "  jdoe  " becomes "jdoe"; the password keeps
            // any spaces the user typed.
            callback.onLoginAction(loginEditText.getText().toString().trim(), passwordEditText.getText().toString());
        } else if (view == forgottenPasswordButton) {
            callback.onForgottenPasswordLinkClicked();
        } else if (view == createAccountButton) {
            callback.onCreateAccountButtonClicked();
        }
    };

    /**
     * Public fields with Java defaults: null strings and false flags until the caller sets them.
     */
    public static class EditorSubscriptionLoginViewAdapter {
        public String title;
        public String description;
        public boolean isForgottenPasswordLinkVisible;
        public boolean isCreateAccountButtonVisible;
    }
}
