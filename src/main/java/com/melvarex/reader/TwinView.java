package com.melvarex.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Mini-map of the current view shown while the page is zoomed: the view's thumbnail with a frame
 * around the part visible on screen. It is also a joystick: touching or dragging on it moves the
 * visible part so that it is centred on the touched point.
 */
public class TwinView extends View {

    private static final int ANIMATION_DURATION = 150;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint backgroundPaint = new Paint();
    private final Paint visibleRectanglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF thumbRect = new RectF();
    private final RectF drawnVisibleRect = new RectF();
    private Bitmap thumbBitmap;
    /**
     * Visible part of the view in fractions of its size, null while unknown.
     */
    private RectF visibleRect;
    private boolean isHiding;
    private WeakReference<TwinViewCallback> twinViewCallbackWeakReference = new WeakReference<>(null);

    public TwinView(Context context) {
        super(context);
        init();
    }

    public TwinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TwinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        backgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.reader_twin_view_background));
        visibleRectanglePaint.setColor(ContextCompat.getColor(getContext(), R.color.reader_twin_view_rectangle));
        visibleRectanglePaint.setStyle(Paint.Style.STROKE);
        visibleRectanglePaint.setStrokeWidth(Utils.convertDpToPx(getContext(), 2));
    }

    public void setTwinViewCallback(TwinViewCallback twinViewCallback) {
        this.twinViewCallbackWeakReference = new WeakReference<>(twinViewCallback);
    }

    /**
     * Shows (fading in) or hides the view. Its visibility is what counts, so a view hidden by its
     * parent is shown again.
     */
    public void setTwinIsShown(boolean isShown) {
        if (isShown) {
            if (getVisibility() != VISIBLE || isHiding) {
                isHiding = false;
                animate().cancel();
                setVisibility(VISIBLE);
                setAlpha(0f);
                animate().alpha(1f).setDuration(ANIMATION_DURATION);
            }
        } else if (getVisibility() == VISIBLE && !isHiding) {
            isHiding = true;
            animate().cancel();
            animate().alpha(0f).setDuration(ANIMATION_DURATION).withEndAction(() -> {
                isHiding = false;
                setVisibility(GONE);
            });
        }
    }

    /**
     * @param thumbBitmap thumbnail of the current view (one page or a spread)
     */
    public void setThumbBitmap(Bitmap thumbBitmap) {
        this.thumbBitmap = thumbBitmap;
        invalidate();
    }

    /**
     * @param visibleRect the part of the view visible on screen, in fractions (0 to 1) of the
     *                    view's width and height
     */
    public void drawVisibleRectangleOnJoystick(RectF visibleRect) {
        this.visibleRect = new RectF(visibleRect);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
        if (thumbBitmap == null || thumbBitmap.isRecycled()) {
            return;
        }

        computeThumbRect();
        canvas.drawBitmap(thumbBitmap, null, thumbRect, bitmapPaint);

        if (visibleRect != null) {
            drawnVisibleRect.set(
                    thumbRect.left + visibleRect.left * thumbRect.width(),
                    thumbRect.top + visibleRect.top * thumbRect.height(),
                    thumbRect.left + visibleRect.right * thumbRect.width(),
                    thumbRect.top + visibleRect.bottom * thumbRect.height());
            drawnVisibleRect.intersect(thumbRect);
            canvas.drawRect(drawnVisibleRect, visibleRectanglePaint);
        }
    }

    /**
     * The thumbnail is fitted in the view, centred, with a small margin.
     */
    private void computeThumbRect() {
        float margin = Utils.convertDpToPx(getContext(), 4);
        float availableWidth = getWidth() - 2 * margin;
        float availableHeight = getHeight() - 2 * margin;
        float scale = Math.min(availableWidth / thumbBitmap.getWidth(), availableHeight / thumbBitmap.getHeight());
        float drawnWidth = thumbBitmap.getWidth() * scale;
        float drawnHeight = thumbBitmap.getHeight() * scale;
        float left = (getWidth() - drawnWidth) / 2;
        float top = (getHeight() - drawnHeight) / 2;
        thumbRect.set(left, top, left + drawnWidth, top + drawnHeight);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (thumbBitmap == null || thumbRect.isEmpty()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                getParent().requestDisallowInterceptTouchEvent(true);
                float relativeX = (event.getX() - thumbRect.left) / thumbRect.width();
                float relativeY = (event.getY() - thumbRect.top) / thumbRect.height();
                if (twinViewCallbackWeakReference.get() != null) {
                    twinViewCallbackWeakReference.get().onJoystickMoved(
                            Math.max(0f, Math.min(1f, relativeX)),
                            Math.max(0f, Math.min(1f, relativeY)));
                }
                return true;
            default:
                return true;
        }
    }

    public interface TwinViewCallback {
        /**
         * The user points at a spot of the view, given in fractions (0 to 1) of its width and
         * height: the visible part should be centred there.
         */
        void onJoystickMoved(float relativeCenterX, float relativeCenterY);
    }
}
