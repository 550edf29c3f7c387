package com.melvarex.views.cover;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.HorizontalCoverListWidget;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.lang.ref.WeakReference;

/**
 * An accordion {@link CoordinatorLayout} impl for the issue details screen.
 */
public class IssueDetailsLayout extends CoordinatorLayout {

    /**
     * Implement this interface to communicate an event to the owner party.
     */
    public interface IssueDetailsLayoutCallback {

        void onBackButtonPressed();

        void onShareButtonPressed();

        void onTableOfContentsButtonPressed();
    }

    private CollapsingToolbarLayout collapsingToolbarLayout;
    private Toolbar toolbar;
    private IssueDetailsHeaderView issueDetailsHeaderView;
    private IssueDetailsButtonsView issueDetailsButtonsView;
    private IssueDetailsContentView issueDetailsContentView;
    private WeakReference<IssueDetailsLayoutCallback> issueDetailsLayoutCallbackWeakReference;
    private double previousScaleFactor;
    private ValueAnimator animator;
    private String collapsingToolbarTitle;
    /**
     * Event on {@link AppBarLayout.OnOffsetChangedListener#onOffsetChanged(AppBarLayout, int)}
     */
    private final AppBarLayout.OnOffsetChangedListener onOffsetChangedListener = new AppBarLayout.OnOffsetChangedListener() {
        @Override
        public void onOffsetChanged(final AppBarLayout appBarLayout, final int verticalOffset) {

            // Compute the scale factor
            double currentHeight = collapsingToolbarLayout.getHeight();
            double minimumHeight = toolbar.getHeight();
            // Ratio of scrolled distance to the collapsible range: 0 when fully expanded, 1 when
            // fully collapsed. For example, with a 600 px collapsing layout and a 150 px toolbar,
            // an offset of -225 gives 0.5 and -450 gives 1.0.
            double scaleFactor = Math.abs(verticalOffset) / (currentHeight - minimumHeight);

            // "Blacken" the IssueDetailsHeaderView when the CollapsingToolbarLayout is half collapsed only
            float scaleFactorFloat = (float) scaleFactor;
            if (scaleFactor > 0.39) {
                // The darkening starts at 0.39 and reaches 0.61 at full collapse. For example, a
                // factor of 0.7 gives an alpha of 0.31.
                issueDetailsHeaderView.setBlackAlpha(scaleFactorFloat - 0.39f);
            } else {
                issueDetailsHeaderView.setBlackAlpha(0);
            }

            // Show the collapsing toolbar title when it's close to being collapsed only
            if (scaleFactor > 0.8) {
                // The title is set on every offset change, not only when it crosses 0.8, so it
                // always matches the current position.
                collapsingToolbarLayout.setTitle(collapsingToolbarTitle);
            } else {
                collapsingToolbarLayout.setTitle("");
            }

            /* Continue only if the offset is different or if the layout is in collapsed mode for animation */
            if (previousScaleFactor > 0 && previousScaleFactor == scaleFactor) {
                // An unchanged ratio skips the status bar work, so the fade started at full
                // collapse is not restarted while the layout stays at 1. A previous value of 0
                // never skips, so the first event always runs.
                return;
            }

            /* Animate the status bar color if the layout is in collapsed mode only */
            if (scaleFactor == 1) {

                // Only the RGB channels of the darkened primary dark color are kept. The animator
                // supplies the alpha, fading the bar in from transparent.
                int statusBarColor = Utils.darkenColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
                int red = (statusBarColor >> 16) & 0xFF;
                int green = (statusBarColor >> 8) & 0xFF;
                int blue = (statusBarColor >> 0) & 0xFF;

                // A new animator is created each time the layout reaches full collapse. The field
                // holds the latest one so it can be ended when expanding again.
                animator = ObjectAnimator.ofFloat(0f, 1f).setDuration(400);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        // Maps the animated value 0..1 to alpha 0..255. For example, 0.5 gives
                        // 127.
                        setStatusBarColor(
                                Color.argb(
                                        (int) (255 * (float) animator.getAnimatedValue()),
                                        red,
                                        green,
                                        blue
                                )
                        );
                    }
                });
                animator.start();
            } else if (scaleFactor < 0.95) {
                // Between 0.95 and 1 the status bar keeps its current color, which gives some
                // slack around full collapse. Ending the animator first lets its final update run
                // before the transparent color is applied, so the fade cannot overwrite it.
                if (animator != null) {
                    animator.end();
                }
                setStatusBarColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
            }

            // Stored only after the early return, so a repeated ratio never triggers the animation
            // twice.
            previousScaleFactor = scaleFactor;
        }
    };
    /**
     * Event on {@link Toolbar#setNavigationOnClickListener(OnClickListener)}
     */
    private final OnClickListener onBackClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The owner is held weakly and may be gone or not yet registered, so every call is
            // guarded.
            if (issueDetailsLayoutCallbackWeakReference.get() != null) {
                issueDetailsLayoutCallbackWeakReference.get().onBackButtonPressed();
            }
        }
    };
    /**
     * Event on {@link Toolbar.OnMenuItemClickListener#onMenuItemClick(MenuItem)}
     */
    private final Toolbar.OnMenuItemClickListener onMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (issueDetailsLayoutCallbackWeakReference.get() != null) {
                issueDetailsLayoutCallbackWeakReference.get().onShareButtonPressed();
            }
            // Returning false means the menu click is not reported as consumed.
            return false;
        }
    };

    /**
     * Event on {@link View.OnClickListener#onClick(View)}
     */
    private final View.OnClickListener onTableOfContentsButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (issueDetailsLayoutCallbackWeakReference.get() != null) {
                issueDetailsLayoutCallbackWeakReference.get().onTableOfContentsButtonPressed();
            }
        }
    };

    public IssueDetailsLayout(Context context) {
        super(context);
    }

    public IssueDetailsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IssueDetailsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Bind the appbarlayout to handle the animation
        AppBarLayout appBarLayout = findViewById(R.id.app_bar_layout);
        appBarLayout.addOnOffsetChangedListener(onOffsetChangedListener);
        collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar_layout);
        // Prepare the toolbar
        toolbar = findViewById(R.id.toolbar);
        // The top padding equals the status bar height, so the toolbar content sits below the
        // status bar.
        toolbar.setPadding(0, getStatusBarHeight(), 0, 0);
        toolbar.inflateMenu(R.menu.toolbar_share_white_menu);
        toolbar.setNavigationOnClickListener(onBackClickListener);
        toolbar.setOnMenuItemClickListener(onMenuItemClickListener);
        // And some useful references
        issueDetailsHeaderView = findViewById(R.id.issue_details_header_view);
        issueDetailsButtonsView = findViewById(R.id.issue_details_buttons_view);
        issueDetailsContentView = findViewById(R.id.issue_details_view);
        issueDetailsContentView.getTableOfContentsButton().setOnClickListener(onTableOfContentsButtonClickListener);
        // An empty reference lets the listeners call get() before any callback has been
        // registered.
        issueDetailsLayoutCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Get the height of the status bar or at least an estimation of it.
     *
     * @return the height in pixels
     */
    private int getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Falls back to 25 dp when the platform does not expose the status bar height dimension.
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : Utils.convertDpToPx(getContext(), 25);
    }

    /**
     * Set the color of the status bar of the activity.
     *
     * @param color the ARGB color
     */
    private void setStatusBarColor(int color) {
        // The view's context must be an Activity; any other context makes this cast throw a
        // ClassCastException.
        Activity activity = (Activity) getContext();
        activity.getWindow().setStatusBarColor(color);
    }

    /**
     * Add a callback method
     *
     * @param callback the callback as {@link IssueDetailsLayoutCallback}
     */
    public void setIssueDetailsLayoutCallback(IssueDetailsLayoutCallback callback) {
        this.issueDetailsLayoutCallbackWeakReference = new WeakReference<>(callback);
    }

    /**
     * Fill the views with their corresponding data.
     *
     * @param adapter the {@link com.melvarex.views.cover.IssueDetailsContentView.IssueDetailsViewAdapter}
     */
    public void fillViewWithData(IssueDetailsContentView.IssueDetailsViewAdapter adapter) {
        // Kept for the offset listener, which shows the title only once the layout is more than
        // 80% collapsed.
        this.collapsingToolbarTitle = adapter.title;
        this.issueDetailsContentView.fillViewWithData(adapter);
    }

    /**
     * Assign a cover bitmap to the header view
     *
     * @param placeHolderUrl the placeholder url for preemptive loading
     * @param coverUrl       the cover url
     * @param coverSpareUrl  the backup cover url
     * @param coverTimestamp the cover timestamp
     */
    public void loadCover(String placeHolderUrl, final String coverUrl, final String coverSpareUrl, final long coverTimestamp) {
        IssueDetailsHeaderView.HeaderViewAdapter headerViewAdapter = new IssueDetailsHeaderView.HeaderViewAdapter();
        headerViewAdapter.placeHolderUrl = placeHolderUrl;
        headerViewAdapter.coverUrl = coverUrl;
        headerViewAdapter.coverSpareUrl = coverSpareUrl;
        headerViewAdapter.coverTimestamp = coverTimestamp;
        issueDetailsHeaderView.loadCover(headerViewAdapter);
    }

    /**
     * Get the {@link ImageView} for the cover
     *
     * @return {@link #issueDetailsHeaderView}.{@link IssueDetailsHeaderView#getCoverImageView()}
     */
    public ImageView getCoverImageView() {
        return issueDetailsHeaderView.getCoverImageView();
    }

    /**
     * Get the {@link CoverLayerView} to update its state.
     *
     * @return {@link #issueDetailsHeaderView}.{@link IssueDetailsHeaderView#getCoverLayerView()}
     */
    public CoverLayerView getCoverLayerView() {
        return issueDetailsHeaderView.getCoverLayerView();
    }

    /**
     * Get the {@link TextView} for the preview button to update its state.
     *
     * @return {@link #issueDetailsButtonsView}.{@link IssueDetailsButtonsView#getPreviewButtonTextView()}
     */
    public TextView getPreviewButtonTextView() {
        return this.issueDetailsButtonsView.getPreviewButtonTextView();
    }

    /**
     * Get the {@link TextView} for the main action button to update its state.
     *
     * @return {@link #issueDetailsButtonsView}.{@link IssueDetailsButtonsView#getMainActionButtonTextView()}
     */
    public TextView getMainActionButtonTextView() {
        return this.issueDetailsButtonsView.getMainActionButtonTextView();
    }

    /**
     * Get the {@link HorizontalCoverListWidget} for Extracts to update its state.
     *
     * @return {@link #issueDetailsContentView}.{@link IssueDetailsContentView#getExtractsHorizontalListView()}
     */
    public HorizontalCoverListWidget getExtractsHorizontalListView() {
        return this.issueDetailsContentView.getExtractsHorizontalListView();
    }

    /**
     * Get the {@link HorizontalCoverListWidget} for Supplements to update its state.
     *
     * @return {@link #issueDetailsContentView}.{@link IssueDetailsContentView#getSupplementsHorizontalListView()}
     */
    public HorizontalCoverListWidget getSupplementsHorizontalListView() {
        return this.issueDetailsContentView.getSupplementsHorizontalListView();
    }

    /**
     * Get the {@link HorizontalCoverListWidget} for Suggestion to update its state.
     *
     * @return {@link #issueDetailsContentView}.{@link IssueDetailsContentView#getSuggestionsHorizontalListView()}
     */
    public HorizontalCoverListWidget getSuggestionsHorizontalListView() {
        return this.issueDetailsContentView.getSuggestionsHorizontalListView();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // If we're in landscape, use 85% of the parent
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // For example, a height of 1080 px becomes 918 px.
            height = ((height * 85) / 100);
        }

        // Set before super.onMeasure so the children are measured with the header already at the
        // full or reduced height.
        issueDetailsHeaderView.setMinimumHeight(height);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
