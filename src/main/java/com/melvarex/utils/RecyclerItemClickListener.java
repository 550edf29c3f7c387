package com.melvarex.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Touch listener reporting taps and long presses on the items of a RecyclerView, with the item view
 * and its adapter position. Add it with {@code recyclerView.addOnItemTouchListener(...)}.
 * <p>
 * A tap is consumed by this listener; a long press is reported and leaves the touch to the item.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    /**
     * Held strongly: the list holds this touch listener, and a listener given inline must not be
     * collected while the list lives.
     */
    private final OnRecycledItemClickListener onRecycledItemClickListener;
    private final GestureDetector gestureDetector;

    /**
     * The list and the item under the last touch down, used by the long press.
     */
    private RecyclerView touchedRecyclerView;
    private View touchedChildView;

    public RecyclerItemClickListener(Context context, OnRecycledItemClickListener onRecycledItemClickListener) {
        this.onRecycledItemClickListener = onRecycledItemClickListener;
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                OnRecycledItemClickListener listener = onRecycledItemClickListener;
                if (listener == null || touchedRecyclerView == null || touchedChildView == null) {
                    return;
                }
                int position = touchedRecyclerView.getChildAdapterPosition(touchedChildView);
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemLongClick(touchedChildView, position);
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent motionEvent) {
        View childView = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchedRecyclerView = recyclerView;
            touchedChildView = childView;
        }
        OnRecycledItemClickListener listener = onRecycledItemClickListener;
        if (childView != null && listener != null && gestureDetector.onTouchEvent(motionEvent)
                && !isOnClickableView(childView, motionEvent.getX() - childView.getX(), motionEvent.getY() - childView.getY())) {
            int position = recyclerView.getChildAdapterPosition(childView);
            if (position != RecyclerView.NO_POSITION) {
                listener.onItemClick(childView, position);
                return true;
            }
        }
        return false;
    }

    /**
     * True when the point, in the view's coordinates, lies on a clickable view inside it (a button
     * of the row), which then takes the tap itself.
     */
    private static boolean isOnClickableView(View view, float x, float y) {
        if (!(view instanceof ViewGroup)) {
            return false;
        }
        ViewGroup viewGroup = (ViewGroup) view;
        for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
            View child = viewGroup.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE && x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()
                    && (child.isClickable() || isOnClickableView(child, x - child.getLeft(), y - child.getTop()))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent motionEvent) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    public interface OnRecycledItemClickListener {

        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
}
