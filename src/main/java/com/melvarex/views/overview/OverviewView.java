package com.melvarex.views.overview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Home tab: a toolbar with the editor login, search and company access buttons, above a scrolling
 * column that holds one module view per overview entry. It is the root of
 * {@code R.layout.overview_layout} and finds its children in onFinishInflate. The modules are
 * appended in order by the overview controller, which also adds the spaces between them.
 */
public class OverviewView extends CoordinatorLayout {

    public interface OverviewViewCallback {
        void onEditorLoginButtonClicked();

        void onSearchButtonClicked();

        void onCorporateConnectionButtonClicked();
    }

    /**
     * Height of the blank view put between two modules.
     */
    private static final int SPACE_BETWEEN_VIEWS_DP = 15;

    private View editorLoginButton;
    private View searchButton;
    private View corporateSignInButton;
    private NestedScrollView scrollView;
    private LinearLayout containerLayout;

    /**
     * Held weakly, so the owner must keep its own reference for clicks to be delivered.
     */
    private WeakReference<OverviewViewCallback> overviewViewCallbackWeakReference;

    public OverviewView(Context context) {
        super(context);
    }

    public OverviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        editorLoginButton = findViewById(R.id.editor_login_button);
        editorLoginButton.setOnClickListener(onClickListener);
        searchButton = findViewById(R.id.search_button);
        searchButton.setOnClickListener(onClickListener);
        corporateSignInButton = findViewById(R.id.corporate_sign_in_button);
        corporateSignInButton.setOnClickListener(onClickListener);

        scrollView = findViewById(R.id.scroll_view);
        containerLayout = findViewById(R.id.container_layout);

        // Starts empty, so clicks before a callback is set do nothing.
        overviewViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setOverviewViewCallback(OverviewViewCallback overviewViewCallback) {
        overviewViewCallbackWeakReference = new WeakReference<>(overviewViewCallback);
    }

    public void setEditorSubscriptionButtonVisible(boolean visible) {
        editorLoginButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setSearchButtonVisible(boolean visible) {
        searchButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setCorporateSignInButtonVisible(boolean visible) {
        corporateSignInButton.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Removes every module and space, and puts the column back at the top if it was centred.
     */
    public void clearOverview() {
        containerLayout.removeAllViews();
        containerLayout.setGravity(Gravity.TOP);
        scrollView.setFillViewport(false);
        scrollView.scrollTo(0, 0);
    }

    /**
     * Appends a module below the previous ones, as wide as the column. Each module computes its
     * own height.
     */
    public void addChildView(View view) {
        containerLayout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Appends a blank space of {@value #SPACE_BETWEEN_VIEWS_DP}dp.
     */
    public void addSpaceBetweenViews() {
        View spaceView = new View(getContext());
        containerLayout.addView(spaceView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Utils.convertDpToPx(getContext(), SPACE_BETWEEN_VIEWS_DP)));
    }

    /**
     * Removes a module from the column; null, or a view that is not in it, changes nothing.
     */
    public void removeChildView(View view) {
        containerLayout.removeView(view);
    }

    /**
     * Centres the modules vertically when they are shorter than the screen: the column is
     * stretched to the scroll view's height and its content centred. Undone by clearOverview.
     */
    public void centerContent() {
        scrollView.setFillViewport(true);
        containerLayout.setGravity(Gravity.CENTER_VERTICAL);
    }

    private final OnClickListener onClickListener = view -> {
        OverviewViewCallback overviewViewCallback = overviewViewCallbackWeakReference.get();

        if (overviewViewCallback == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.editor_login_button) {
            overviewViewCallback.onEditorLoginButtonClicked();
        } else if (id == R.id.search_button) {
            overviewViewCallback.onSearchButtonClicked();
        } else if (id == R.id.corporate_sign_in_button) {
            overviewViewCallback.onCorporateConnectionButtonClicked();
        }
    };
}
