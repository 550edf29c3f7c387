package com.melvarex.views.corporate;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.WebWidgetLayout;

import java.lang.ref.WeakReference;

/**
 * The corporate account sign-in form: a title, a description, the login and password fields, the
 * "stay signed in" (auto-connect) checkbox, the sign-in button and a loader; below them, when the
 * application has a corporate web login, that login page in a WebWidgetLayout, whose page starts
 * go to the web view delegate (which reads the profile of the page ending the web login). The view
 * {@code login_layout} of {@code R.layout.corporate_account_layout}.
 */
public class CorporateSignInView extends LinearLayout {

    public interface CorporateSignInViewCallback {
        /**
         * The sign-in button was tapped with these field values (the login trimmed).
         */
        void onSignInAction(String corporateLogin, String password);
    }

    private TextView titleTextView;
    private TextView descriptionTextView;
    private EditText loginEditText;
    private EditText passwordEditText;
    private CheckBox checkBox;
    private TextView loginButton;
    private ProgressBar progressBar;
    private WebWidgetLayout webWidgetLayout;

    /**
     * Held weakly: the owner keeps its own reference. Without a callback the tap does nothing.
     */
    private WeakReference<CorporateSignInViewCallback> corporateSignInViewCallbackWeakReference;

    public CorporateSignInView(@NonNull Context context) {
        super(context);
    }

    public CorporateSignInView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CorporateSignInView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        titleTextView = findViewById(R.id.title_text_view);
        descriptionTextView = findViewById(R.id.description_text_view);
        loginEditText = findViewById(R.id.login_edit_text);
        passwordEditText = findViewById(R.id.password_edit_text);
        checkBox = findViewById(R.id.check_box);
        loginButton = findViewById(R.id.login_button);
        progressBar = findViewById(R.id.progress_bar);
        webWidgetLayout = findViewById(R.id.web_widget_layout);

        loginButton.setOnClickListener(view -> {
            CorporateSignInViewCallback callback = corporateSignInViewCallbackWeakReference.get();
            if (callback != null) {
                callback.onSignInAction(loginEditText.getText().toString().trim(), passwordEditText.getText().toString());
            }
        });

        corporateSignInViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setCorporateSignInViewCallback(CorporateSignInViewCallback corporateSignInViewCallback) {
        this.corporateSignInViewCallbackWeakReference = new WeakReference<>(corporateSignInViewCallback);
    }

    /**
     * The web login's delegate; held weakly by the WebWidgetLayout.
     */
    public void setWebViewDelegate(WebWidgetLayout.WebViewDelegate webViewDelegate) {
        webWidgetLayout.setWebViewDelegate(webViewDelegate);
    }

    /**
     * Fills the form; the login field starts with corporateLogin. The web login is shown, and its
     * page loaded, only when webLoginURL is set.
     */
    public void fillViewWithData(@NonNull CorporateSignInViewAdapter corporateSignInViewAdapter) {
        titleTextView.setText(corporateSignInViewAdapter.title);
        descriptionTextView.setText(corporateSignInViewAdapter.description);
        loginEditText.setText(corporateSignInViewAdapter.corporateLogin);
        passwordEditText.setText(null);
        checkBox.setVisibility(corporateSignInViewAdapter.isCheckboxVisible ? View.VISIBLE : View.GONE);

        if (Utils.isEmptyString(corporateSignInViewAdapter.webLoginURL)) {
            webWidgetLayout.setVisibility(View.GONE);
        } else {
            webWidgetLayout.setVisibility(View.VISIBLE);
            webWidgetLayout.showWebView();
            webWidgetLayout.loadURL(corporateSignInViewAdapter.webLoginURL);
        }
    }

    /**
     * While the loader is shown the sign-in button is hidden, so a sign-in cannot be sent twice.
     */
    public void setLoaderVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        loginButton.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * @return the "stay signed in" choice, also when the checkbox is hidden
     */
    public boolean isCheckboxChecked() {
        return checkBox.isChecked();
    }

    public static class CorporateSignInViewAdapter {
        public String title;
        public String description;
        /**
         * The login the field starts with (the last one that signed in), null for none.
         */
        public String corporateLogin;
        public boolean isCheckboxVisible;
        /**
         * The page of the corporate web login, empty for none.
         */
        public String webLoginURL;
    }
}
