package com.melvarex.reader.reflow;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.melvarex.myguitarmag.R;

import java.lang.ref.WeakReference;

/**
 * Root view of the reflow reader (reflow_layout): a button bar (article list, zoom out, zoom in,
 * close), the article pager, the article list container, the tutorial arrows and the central
 * tutorial hint. On a tablet in landscape the article list stays beside the pager; elsewhere it is
 * shown by the list button and hidden again by the activity once an article is chosen.
 */
public class ReflowView extends LinearLayout {

    private static final int FADE_DURATION = 300;

    private ViewPager viewPager;
    private View listContainerView;
    private View arrowLeftImageView;
    private View arrowRightImageView;
    private View tutorialCentralView;
    private WeakReference<ReflowViewCallback> reflowViewCallbackWeakReference;

    private final View.OnClickListener onButtonClickListener = view -> {
        int id = view.getId();

        if (id == R.id.list_button) {
            // A list that may hide is toggled; the callback builds it each time it opens.
            if (!articlesListMustStayVisible() && listContainerView.getVisibility() == VISIBLE) {
                hideArticlesListContainerView();
                return;
            }
            listContainerView.setVisibility(VISIBLE);
        }

        ReflowViewCallback callback = reflowViewCallbackWeakReference.get();
        if (callback == null) {
            return;
        }

        if (id == R.id.list_button) {
            callback.onListButtonClicked();
        } else if (id == R.id.zoom_in_button) {
            callback.onZoomInClicked();
        } else if (id == R.id.zoom_out_button) {
            callback.onZoomOutClicked();
        } else if (id == R.id.close_button) {
            callback.onClose();
        } else if (id == R.id.arrow_left_image_view) {
            callback.onArrowLeftClicked();
        } else if (id == R.id.arrow_right_image_view) {
            callback.onArrowRightClicked();
        }
    };

    private final ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            ReflowViewCallback callback = reflowViewCallbackWeakReference.get();
            if (callback != null) {
                callback.onArticlePageChanged(position);
            }
        }
    };

    public ReflowView(Context context) {
        super(context);
    }

    public ReflowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReflowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // An empty reference lets the listeners call get() before a callback is set.
        reflowViewCallbackWeakReference = new WeakReference<>(null);

        viewPager = findViewById(R.id.view_pager);
        viewPager.addOnPageChangeListener(onPageChangeListener);

        listContainerView = findViewById(R.id.list_container);
        arrowLeftImageView = findViewById(R.id.arrow_left_image_view);
        arrowRightImageView = findViewById(R.id.arrow_right_image_view);
        tutorialCentralView = findViewById(R.id.tutorial_text_view);

        findViewById(R.id.list_button).setOnClickListener(onButtonClickListener);
        findViewById(R.id.zoom_in_button).setOnClickListener(onButtonClickListener);
        findViewById(R.id.zoom_out_button).setOnClickListener(onButtonClickListener);
        findViewById(R.id.close_button).setOnClickListener(onButtonClickListener);
        arrowLeftImageView.setOnClickListener(onButtonClickListener);
        arrowRightImageView.setOnClickListener(onButtonClickListener);
        // A tap on the central hint dismisses it.
        tutorialCentralView.setOnClickListener(view -> hideTutorialCentralView());
    }

    /**
     * The callback is held weakly; events are dropped while none is set.
     */
    public void setReflowViewCallback(ReflowViewCallback reflowViewCallback) {
        this.reflowViewCallbackWeakReference = new WeakReference<>(reflowViewCallback);
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Shows the article list when it must stay visible in this orientation, and hides it
     * otherwise.
     */
    public void resolveArticleListVisibilityForOrientation() {
        listContainerView.setVisibility(articlesListMustStayVisible() ? VISIBLE : GONE);
    }

    /**
     * True on a tablet in landscape, where the list stays beside the article.
     */
    public boolean articlesListMustStayVisible() {
        return getResources().getBoolean(R.bool.deviceIsATablet)
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public void hideArticlesListContainerView() {
        listContainerView.setVisibility(GONE);
    }

    /**
     * Shows the pager page at this position, scrolling when it is next to the current one. The
     * pager keeps the position within its pages.
     */
    public void showHtmlPageAtIndex(int pagerPosition) {
        boolean isNextToCurrentPage = Math.abs(pagerPosition - viewPager.getCurrentItem()) == 1;
        viewPager.setCurrentItem(pagerPosition, isNextToCurrentPage);
    }

    public void showTutorialArrows() {
        fadeIn(arrowLeftImageView);
        fadeIn(arrowRightImageView);
    }

    public void hideTutorialArrows() {
        fadeOut(arrowLeftImageView);
        fadeOut(arrowRightImageView);
    }

    public void showTutorialCentralView() {
        fadeIn(tutorialCentralView);
    }

    public void hideTutorialCentralView() {
        fadeOut(tutorialCentralView);
    }

    private void fadeIn(View view) {
        view.animate().cancel();
        if (view.getVisibility() != VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(VISIBLE);
        }
        view.animate().setDuration(FADE_DURATION).alpha(1f);
    }

    private void fadeOut(View view) {
        if (view.getVisibility() != VISIBLE) {
            return;
        }
        view.animate().cancel();
        view.animate().setDuration(FADE_DURATION).alpha(0f).withEndAction(() -> view.setVisibility(GONE));
    }

    public interface ReflowViewCallback {
        void onListButtonClicked();

        /**
         * @param position the pager position now shown (mirrored from the article index when
         *                 reading right to left)
         */
        void onArticlePageChanged(int position);

        void onClose();

        void onZoomInClicked();

        void onZoomOutClicked();

        void onArrowLeftClicked();

        void onArrowRightClicked();
    }
}
