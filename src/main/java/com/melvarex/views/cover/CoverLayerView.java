/*
 * Draws a status overlay on a cover: a full-size shade, a circular progress ring with either a
 * percentage label or a pause/play button, a pending icon and a check mark, all centred on one
 * point. fillViewWithData must run before any other public method, because they all read and write
 * the stored CoverLayerViewAdapter, which is null until then. The setters write their new state
 * back into that adapter, so later calls such as hideLayer and setCheckVisible see what earlier
 * ones showed. Clicks on the pause button reach a callback that is held only weakly.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvarex.model.GenericConst;
import com.melvarex.myguitarmag.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class CoverLayerView extends ViewGroup {
    private View layerOverCoverView;
    private ProgressBar circularProgressBar;
    private TextView percentageTextView;
    private ImageView pauseImageView;
    private ImageView pendingImageView;
    private ImageView checkImageView;
    /**
     * State for the current binding; each fillViewWithData call replaces it.
     */
    private CoverLayerViewAdapter coverLayerViewAdapter;
    /**
     * Held weakly so the overlay does not keep the listener alive. initView sets an empty
     * reference so the click handler can call get() before any binding.
     */
    private WeakReference<CoverLayerViewCallback> coverLayerViewCallbackWeakReference;

    private CoverSize coverSize;

    public CoverLayerView(Context context) {
        super(context);
        initView();
    }

    public CoverLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CoverLayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Inflates with attachToRoot true, so the children become direct children of this view, and
     * onMeasure and onLayout size and place them by hand.
     */
    private void initView() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.cover_layer_layout, this, true);

        layerOverCoverView = findViewById(R.id.layer_over_cover_view);

        circularProgressBar = findViewById(R.id.circular_progress_bar);

        pauseImageView = findViewById(R.id.pause_image_view);
        // One shared listener; at click time it chooses restart or stop from the adapter's
        // isPaused.
        pauseImageView.setOnClickListener(onClickListener);

        pendingImageView = findViewById(R.id.pending_image_view);

        percentageTextView = findViewById(R.id.percentage_text_view);

        checkImageView = findViewById(R.id.check_image_view);

        coverSize = CoverSize.NORMAL;
        coverLayerViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * The order matters here. Waiting hides any progress, and progress and pause are applied only
     * when not waiting. setCheckVisible runs last, so its dimming sees the final visibilities and
     * its visibility choice overrides the one set above. For example, with isWaitingForDownload
     * true and checkVisible false, setWaitingForDownload sets coverLayerVisible to true, and
     * setCheckVisible(false) then makes the view VISIBLE. The adapter passed in is modified.
     */
    public void fillViewWithData(CoverLayerViewAdapter coverLayerViewAdapter) {
        resetLayerView();

        this.coverLayerViewAdapter = coverLayerViewAdapter;

        checkImageView.setVisibility(GONE);
        setVisibility(coverLayerViewAdapter.coverLayerVisible ? VISIBLE : GONE);
        setWaitingForDownload(coverLayerViewAdapter.isWaitingForDownload);
        if (coverLayerViewAdapter.isProgressVisible && !coverLayerViewAdapter.isWaitingForDownload) {
            setProgress(coverLayerViewAdapter.progress);
            setPaused(coverLayerViewAdapter.isPaused);
        }
        setCheckVisible(coverLayerViewAdapter.checkVisible);
        setChecked(coverLayerViewAdapter.isChecked);

        // The click handler reads the callback through this weak reference, while setProgress
        // reads the adapter's strong field directly.
        coverLayerViewCallbackWeakReference = new WeakReference<>(coverLayerViewAdapter.coverLayerViewCallback);
    }

    /**
     * Leaves the check mark and the view's own visibility untouched.
     */
    private void resetLayerView() {
        circularProgressBar.setVisibility(GONE);
        percentageTextView.setVisibility(GONE);
        pauseImageView.setVisibility(GONE);
        pendingImageView.setVisibility(GONE);
    }

    public void setCoverSize(CoverSize coverSize) {
        this.coverSize = coverSize;
    }

    public void showLayer() {
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
            coverLayerViewAdapter.coverLayerVisible = true;
        }
    }

    /**
     * The view stays visible while the adapter says the check mark is shown, so hiding the
     * progress never hides a check.
     */
    public void hideLayer() {
        resetLayerView();

        if (!coverLayerViewAdapter.checkVisible) {
            setVisibility(GONE);
        }

        coverLayerViewAdapter.isProgressVisible = false;
        coverLayerViewAdapter.coverLayerVisible = false;
    }

    /**
     * Only the icon's selected state changes; setCheckVisible decides whether it is shown.
     */
    public void setChecked(boolean isChecked) {
        this.coverLayerViewAdapter.isChecked = isChecked;

        checkImageView.setSelected(isChecked);
    }

    public boolean isChecked() {
        return this.coverLayerViewAdapter.isChecked;
    }

    /**
     * When visible, other visible indicators are dimmed to 38% alpha and the pause button is
     * disabled. When hidden, all of them are restored, also those gone at call time, so one shown
     * later by a new download is not left dimmed, and the view's visibility falls back to
     * coverLayerVisible.
     */
    protected void setCheckVisible(boolean visible) {
        if (visible) {
            if (getVisibility() != VISIBLE)
                setVisibility(VISIBLE);

            checkImageView.setVisibility(VISIBLE);

            if (circularProgressBar.getVisibility() == VISIBLE)
                circularProgressBar.setAlpha(0.38f);

            if (pauseImageView.getVisibility() == VISIBLE) {
                pauseImageView.setAlpha(0.38f);
                pauseImageView.setEnabled(false);
            }

            if (pendingImageView.getVisibility() == VISIBLE)
                pendingImageView.setAlpha(0.38f);
        } else {
            checkImageView.setVisibility(GONE);

            circularProgressBar.setAlpha(1f);

            pauseImageView.setAlpha(1f);
            pauseImageView.setEnabled(true);

            pendingImageView.setAlpha(1f);

            setVisibility(coverLayerViewAdapter.coverLayerVisible ? VISIBLE : GONE);
        }
    }

    /**
     * Both branches first hide progress, percentage and pause. So passing false also clears a
     * shown download progress until setProgress runs again. Passing true shows the pending icon
     * and marks the adapter visible with no progress.
     */
    public void setWaitingForDownload(boolean isWaitingForDownload) {
        resetLayerView();

        coverLayerViewAdapter.isWaitingForDownload = isWaitingForDownload;

        if (isWaitingForDownload) {
            coverLayerViewAdapter.isProgressVisible = false;
            coverLayerViewAdapter.coverLayerVisible = true;
            pendingImageView.setVisibility(View.VISIBLE);
        } else {
            if (pendingImageView.getVisibility() == VISIBLE)
                pendingImageView.setVisibility(View.GONE);
        }
    }

    /**
     * If the adapter has a callback, the ring is shown with the pause button. Without one, the
     * percentage label is shown instead, since a click would have nothing to notify. The label
     * shows the raw value formatted in the default locale, e.g. 42 gives 42%.
     */
    public void setProgress(int progress) {
        coverLayerViewAdapter.progress = progress;
        coverLayerViewAdapter.isProgressVisible = true;

        if (circularProgressBar.getVisibility() != VISIBLE)
            circularProgressBar.setVisibility(VISIBLE);

        if (coverLayerViewAdapter.coverLayerViewCallback == null) {
            if (percentageTextView.getVisibility() != VISIBLE)
                percentageTextView.setVisibility(VISIBLE);

            if (pauseImageView.getVisibility() == VISIBLE)
                pauseImageView.setVisibility(View.GONE);
        } else {
            if (pauseImageView.getVisibility() != VISIBLE)
                pauseImageView.setVisibility(VISIBLE);
        }

        circularProgressBar.setProgress(progress);
        percentageTextView.setText(String.format(Locale.getDefault(), "%d%%", progress));
    }

    /**
     * The early return applies only in percentage mode; while the pause button is shown, the icon
     * is always re-set. Paused shows the play icon, because a click then restarts. The button is
     * made visible only when the percentage label is gone, so in percentage mode it stays hidden.
     */
    public void setPaused(boolean isPaused) {
        if (percentageTextView.getVisibility() == VISIBLE && coverLayerViewAdapter.isPaused == isPaused)
            return;

        coverLayerViewAdapter.isPaused = isPaused;
        if (coverLayerViewAdapter.isPaused)
            pauseImageView.setImageResource(R.drawable.ic_play);
        else
            pauseImageView.setImageResource(R.drawable.ic_pause);
        if (percentageTextView.getVisibility() == GONE && pauseImageView.getVisibility() != VISIBLE)
            pauseImageView.setVisibility(VISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        layerOverCoverView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        // Every size comes from the width alone, so each indicator is square. With width 400 the
        // base is 152 (truncated). NORMAL gives a 380 ring with check and pending at 152. LARGE
        // gives a 228 ring with check and pending at 152 divided by GenericConst.GOLDEN_RATIO. Any
        // other size keeps both at 152. The pause button is the icon size divided by GOLDEN_RATIO
        // once more.
        int circularProgressBarDim = (int) (width * 0.381966011231047);
        int pausePendingCheckImageViewDim = circularProgressBarDim;
        if (coverSize == CoverSize.NORMAL) {
            circularProgressBarDim = circularProgressBarDim * 5 / 2;
        } else if (coverSize == CoverSize.LARGE) {
            circularProgressBarDim = circularProgressBarDim * 3 / 2;
            pausePendingCheckImageViewDim = (int) (pausePendingCheckImageViewDim / GenericConst.GOLDEN_RATIO);
        }
        circularProgressBar.measure(MeasureSpec.makeMeasureSpec(circularProgressBarDim, MeasureSpec.EXACTLY),
                                        MeasureSpec.makeMeasureSpec(circularProgressBarDim, MeasureSpec.EXACTLY));
        checkImageView.measure(MeasureSpec.makeMeasureSpec(pausePendingCheckImageViewDim, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(pausePendingCheckImageViewDim, MeasureSpec.EXACTLY));
        pauseImageView.measure(MeasureSpec.makeMeasureSpec((int) (pausePendingCheckImageViewDim / GenericConst.GOLDEN_RATIO), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) (pausePendingCheckImageViewDim / GenericConst.GOLDEN_RATIO), MeasureSpec.EXACTLY));
        pendingImageView.measure(MeasureSpec.makeMeasureSpec(pausePendingCheckImageViewDim, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(pausePendingCheckImageViewDim, MeasureSpec.EXACTLY));

        percentageTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;

        layerOverCoverView.layout(0, 0, width, height);

        // All indicators share one centre and overlap; the visibility setters decide which of them
        // show.
        centerViewInParent(circularProgressBar, width, height);
        centerViewInParent(pauseImageView, width, height);
        centerViewInParent(pendingImageView, width, height);
        centerViewInParent(percentageTextView, width, height);
        centerViewInParent(checkImageView, width, height);
    }

    /**
     * Uses the sizes from onMeasure, e.g. a 380 px ring in a 400 px parent gets left 10. A child
     * larger than the parent gets a negative offset and overhangs both sides equally.
     */
    private void centerViewInParent(View view, int widthParent, int heightParent) {
        int viewLeft = (widthParent - view.getMeasuredWidth()) / 2;
        int viewTop = (heightParent - view.getMeasuredHeight()) / 2;
        view.layout(viewLeft, viewTop, viewLeft + view.getMeasuredWidth(), viewTop + view.getMeasuredHeight());
    }

    /**
     * Does nothing if no callback was bound or the callback has been collected. When paused, the
     * button shows play, so a click asks to restart; otherwise it asks to stop.
     */
    private final OnClickListener onClickListener = v -> {
        if (coverLayerViewCallbackWeakReference.get() == null)
            return;

        if (coverLayerViewAdapter.isPaused)
            coverLayerViewCallbackWeakReference.get().onRestartDownloadButtonClicked();
        else
            coverLayerViewCallbackWeakReference.get().onStopDownloadButtonClicked();
    };

    public interface CoverLayerViewCallback {
        void onRestartDownloadButtonClicked();

        void onStopDownloadButtonClicked();
    }

    /**
     * Per-item display state: fillViewWithData reads it, and the view's setters write back to it.
     */
    public static class CoverLayerViewAdapter {
        public CoverLayerViewCallback coverLayerViewCallback;
        public boolean coverLayerVisible;
        public boolean checkVisible;
        public boolean isChecked;
        public boolean isWaitingForDownload;
        public boolean isProgressVisible;
        public int progress;
        public boolean isPaused;
    }
}
