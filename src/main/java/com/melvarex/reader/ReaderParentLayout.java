/*
 * Lays out the reader screen as a custom ViewGroup that stacks the page reader, a top search bar,
 * a bottom-left page thumbnail (the twin view) and three bottom buttons, and forwards button taps
 * to a callback. onFinishInflate looks up the children by id and resets the callback, so the views
 * must be inflated before the setters are used and the callback must be registered after that.
 * onMeasure gives each child an exact size, and onLayout then places them with fixed dp margins
 * using those measured sizes. The owner drives the thumbnail, search bar and reflow button through
 * the public setters.
 */
package com.melvarex.reader;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.melvarex.model.GenericConst;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

public class ReaderParentLayout extends ViewGroup {
    /**
     * Length in milliseconds of the reflow button's slide in and out.
     */
    static final int ANIMATION_DURATION = 150;
    private boolean isTwinViewEnabled;
    private View readerFragmentView;
    private ImageView openReflowImageView;
    private ImageView previousImageView;
    private ImageView openMenuImageView;
    private TwinView twinView;
    private ReaderSearchView readerSearchView;
    /**
     * Held weakly, so this layout does not keep the callback alive; once it is collected, taps are
     * ignored.
     */
    private WeakReference<ReaderParentLayoutCallback> readerParentLayoutCallbackWeakReference;
    /**
     * Shared by the three buttons and told apart by view id; any other id does nothing.
     */
    private final View.OnClickListener onButtonClickListener = view -> {
        if (readerParentLayoutCallbackWeakReference.get() == null) {
            return;
        }

        if (view.getId() == R.id.open_reflow_image_view) {
            readerParentLayoutCallbackWeakReference.get().onOpenReflowButtonClicked();
        } else if (view.getId() == R.id.previous_image_view) {
            readerParentLayoutCallbackWeakReference.get().onPreviousPageButtonClicked();
        } else if (view.getId() == R.id.open_menu_image_view) {
            readerParentLayoutCallbackWeakReference.get().onOpenMenuButtonClicked();
        }
    };

    public ReaderParentLayout(Context context) {
        super(context);
    }

    public ReaderParentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderParentLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        readerFragmentView = findViewById(R.id.reader_fragment_layout);

        openReflowImageView = findViewById(R.id.open_reflow_image_view);
        openReflowImageView.setOnClickListener(onButtonClickListener);

        previousImageView = findViewById(R.id.previous_image_view);
        previousImageView.setOnClickListener(onButtonClickListener);

        openMenuImageView = findViewById(R.id.open_menu_image_view);
        openMenuImageView.setOnClickListener(onButtonClickListener);

        twinView = findViewById(R.id.page_twin_view);
        // Hidden from the start; no code in this class sets it VISIBLE again, and
        // setTwinViewEnabled(false) hides it.
        twinView.setVisibility(GONE);

        readerSearchView = findViewById(R.id.reader_search_view);

        // Replaces any callback set before inflation finished, so setReaderParentLayoutCallback
        // has to be called after this.
        readerParentLayoutCallbackWeakReference = new WeakReference<>(null);
    }

    public void setPreviousPageImageViewShown(boolean isShown) {
        previousImageView.setVisibility(isShown ? VISIBLE : GONE);
    }

    public void setReaderParentLayoutCallback(ReaderParentLayoutCallback readerParentLayoutCallback) {
        this.readerParentLayoutCallbackWeakReference = new WeakReference<>(readerParentLayoutCallback);
    }

    public ReaderSearchView getReaderSearchView() {
        return readerSearchView;
    }

    public void openReaderSearchViewAnimated(boolean focusSearchText) {
        this.readerSearchView.showViewAnimated();
        if (focusSearchText) {
            this.readerSearchView.requestFocusForSearchText();
        }
    }

    public boolean isTwinViewEnabled() {
        return isTwinViewEnabled;
    }

    /**
     * Enabling only records the flag and leaves visibility as it is; disabling also hides the twin
     * view at once.
     */
    public void setTwinViewEnabled(boolean enabled) {
        this.isTwinViewEnabled = enabled;
        if (!enabled) twinView.setVisibility(GONE);
    }

    public void setTwinViewShown(boolean isShown) {
        twinView.setTwinIsShown(isShown);
    }

    public void setTwinViewBitmap(Bitmap bitmap) {
        twinView.setThumbBitmap(bitmap);
    }

    public void drawVisibleRectangleOnJoystickView(RectF visibleRect) {
        twinView.drawVisibleRectangleOnJoystick(visibleRect);
    }

    public void setReflowButtonShownAnimated(boolean shown) {
        if (shown) showReflowButton();
        else hideReflowButton();
    }

    /**
     * The button is placed 200 px to the right and made transparent before animate(), so the
     * slide-in starts from there and ends at its laid-out place, fully opaque.
     */
    public void showReflowButton() {
        if (openReflowImageView.getVisibility() != VISIBLE) {
            openReflowImageView.setVisibility(VISIBLE);
            openReflowImageView.setTranslationX(200);
            openReflowImageView.setAlpha(0f);
            openReflowImageView.animate()
                    .setDuration(ANIMATION_DURATION)
                    .translationX(0)
                    .alpha(1f)
                    .setInterpolator(new AccelerateDecelerateInterpolator());
        } else {
            // A slide-out still running is turned back, and its end action that hides the button
            // is cancelled with it. On a shown button this changes nothing.
            openReflowImageView.animate().translationX(0).alpha(1f);
        }
    }

    public void hideReflowButton() {
        // The button stays VISIBLE until the end action runs. A showReflowButton call during this
        // slide-out turns it back, so the button ends up shown.
        if (openReflowImageView.getVisibility() == VISIBLE) {
            openReflowImageView.animate()
                    .setDuration(ANIMATION_DURATION)
                    .translationX(200)
                    .alpha(0f)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .withEndAction(() -> openReflowImageView.setVisibility(GONE));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // The twin view is sized from one side of this layout, divided by the twin_view_factor
        // resource: the height in landscape and the width otherwise. Its height is that size times
        // the A4 ratio, and its width is that size times 1.5 on tablets or 1.25 otherwise.
        float twinSizeFactor = ResourcesCompat.getFloat(getResources(), R.dimen.twin_view_factor);
        int twinViewSize = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? (int) (heightSize / twinSizeFactor)
                : (int) (widthSize / twinSizeFactor);

        int imageHeight = (int) (twinViewSize * GenericConst.ISO_A4_RATIO);
        // For example, a portrait width of 1080 with a factor of 4 gives a size of 270 and a width
        // of 337, as the cast drops the .5.
        double imageWidth = twinViewSize * (getResources().getBoolean(R.bool.deviceIsATablet) ? 1.5 : 1.25);
        twinView.measure(MeasureSpec.makeMeasureSpec((int) imageWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY));

        // The reader page gets the full size this layout was offered.
        readerFragmentView.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));

        // The buttons get fixed square sizes in dp, whatever the spec allows: 56 for reflow, 35
        // for previous and 45 for the menu.
        openReflowImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 56), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 56), MeasureSpec.EXACTLY));

        previousImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 35), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 35), MeasureSpec.EXACTLY));

        openMenuImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 45), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 45), MeasureSpec.EXACTLY));

        // The search bar spans the full width at the toolbar height.
        readerSearchView.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) getResources().getDimension(R.dimen.toolbar_height), MeasureSpec.EXACTLY));

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed in this layout's own coordinates, from 0 to its size.
        int widthSize = r - l;
        int heightSize = b - t;

        // The reader and the search bar both start at the top, so the search bar lies over the top
        // of the reader.
        readerFragmentView.layout(0, 0, widthSize, readerFragmentView.getMeasuredHeight());

        readerSearchView.layout(0, 0, widthSize, readerSearchView.getMeasuredHeight());

        // The twin view sits in the bottom-left corner, 10 dp from the left and bottom edges.
        int twinLeft = Utils.convertDpToPx(getContext(), 10);
        int twinRight = twinLeft + twinView.getMeasuredWidth();
        int twinBottom = heightSize - Utils.convertDpToPx(getContext(), 10);
        int twinTop = twinBottom - twinView.getMeasuredHeight();
        twinView.layout(twinLeft, twinTop, twinRight, twinBottom);

        // The reflow button sits in the bottom-right corner, with a 15 dp margin on both sides.
        int openReflowLeft = widthSize - Utils.convertDpToPx(getContext(), 15) - openReflowImageView.getMeasuredWidth();
        int openReflowRight = widthSize - Utils.convertDpToPx(getContext(), 15);
        int openReflowBottom = heightSize - Utils.convertDpToPx(getContext(), 15);
        int openReflowTop = openReflowBottom - openReflowImageView.getMeasuredHeight();
        openReflowImageView.layout(openReflowLeft, openReflowTop, openReflowRight, openReflowBottom);

        // The menu button is centred horizontally, 15 dp above the bottom; a width of 1080 and a
        // button 135 px wide give a left edge of 472, as integer division drops the .5.
        int openMenuLeft = (widthSize - openMenuImageView.getMeasuredWidth()) / 2;
        int openMenuRight = openMenuLeft + openMenuImageView.getMeasuredWidth();
        int openMenuBottom = heightSize - Utils.convertDpToPx(getContext(), 15);
        int openMenuTop = openMenuBottom - openMenuImageView.getMeasuredHeight();
        openMenuImageView.layout(openMenuLeft, openMenuTop, openMenuRight, openMenuBottom);

        // The previous button is placed from the menu button's bounds set just above, so it must
        // be laid out after it: 20 dp to its right and centred on it vertically. With buttons 135
        // and 105 px tall, its top is the menu button's top plus 15.
        int previousImageLeft = openMenuImageView.getRight() + Utils.convertDpToPx(getContext(), 20);
        int previousImageTop = openMenuImageView.getTop() + (openMenuImageView.getMeasuredHeight() - previousImageView.getMeasuredHeight()) / 2;
        int previousImageRight = previousImageLeft + previousImageView.getMeasuredWidth();
        int previousImageBottom = previousImageTop + previousImageView.getMeasuredHeight();
        previousImageView.layout(previousImageLeft, previousImageTop, previousImageRight, previousImageBottom);
    }

    /**
     * Implemented by the screen's owner to act on the three bottom buttons; each method matches
     * one button id in the click listener.
     */
    public interface ReaderParentLayoutCallback {
        void onOpenReflowButtonClicked();

        void onPreviousPageButtonClicked();

        void onOpenMenuButtonClicked();
    }
}
