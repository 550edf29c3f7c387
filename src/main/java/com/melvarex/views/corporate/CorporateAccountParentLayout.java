package com.melvarex.views.corporate;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvarex.myguitarmag.R;

/**
 * CorporateAccountParentLayout
 * <p>
 * The root of {@code R.layout.corporate_account_layout}: it shows either a CorporateSignInView or a
 * CorporateSignOutView, as EditorSubscriptionParentLayout does for the editor subscription.
 */
public class CorporateAccountParentLayout extends FrameLayout {

    /**
     * Both child views are looked up in onFinishInflate, and onMeasure relies on them being
     * non-null.
     */
    private CorporateSignInView corporateSignInView = null;
    private CorporateSignOutView corporateSignOutView = null;
    private View signInViewParent;
    private View signOutViewParent;

    public CorporateAccountParentLayout(@NonNull Context context) {
        super(context);
    }

    public CorporateAccountParentLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CorporateAccountParentLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Each inner view sits in its own scrolling container: login_layout under
        // login_parent_layout and logout_layout under logout_parent_layout.
        signInViewParent = findViewById(R.id.login_parent_layout);
        corporateSignInView = signInViewParent.findViewById(R.id.login_layout);
        signOutViewParent = findViewById(R.id.logout_parent_layout);
        corporateSignOutView = signOutViewParent.findViewById(R.id.logout_layout);
    }

    public CorporateSignInView getCorporateSignInView() {
        return corporateSignInView;
    }

    public CorporateSignOutView getCorporateSignOutView() {
        return corporateSignOutView;
    }

    /**
     * Exactly one container is visible at a time; the hidden one is GONE.
     */
    public void showLoginInterface(final boolean isLoginInterfaceShown) {
        signInViewParent.setVisibility(isLoginInterfaceShown ? View.VISIBLE : View.GONE);
        signOutViewParent.setVisibility(isLoginInterfaceShown ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int maximumHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Whichever child is shown fills the layout vertically.
        corporateSignInView.setMinimumHeight(maximumHeight);
        corporateSignOutView.setMinimumHeight(maximumHeight);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
