package com.melvarex;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * What the tests read off the screen and how they tap it, as a user would: the window is laid out
 * at a tall phone size (so every row of a short list is on screen), texts are collected from the
 * visible views, and a list row is tapped with a touch down and up on it.
 */
public final class ScreenSupport {

    private ScreenSupport() {
    }

    /** Lays the window out at 720 x 2560 px. */
    public static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2560, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 2560);
    }

    /**
     * The texts of the visible text views under root (empty for null); a window's root view is
     * laid out first.
     */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        if (root == null)
            return texts;
        if (!(root.getParent() instanceof View))
            layout(root);
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** The first view of that type under root, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (root == null)
            return null;
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * The shown dialog with that text, or null. Looked up by text, as other dialogs (the start-up
     * interstitial) may come up at any time.
     */
    public static Dialog dialogWith(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text))
                return dialog;
        return null;
    }

    /** The row of the list showing that text, or null; the list's window is laid out first. */
    public static View row(RecyclerView list, String text) {
        layout(list.getRootView());
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        return null;
    }

    /** A finger tap near the top left corner of a row (away from the row's own buttons). */
    public static void tap(RecyclerView list, View row) {
        float x = row.getLeft() + 3, y = row.getTop() + 3;
        long time = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0);
        list.dispatchTouchEvent(down);
        list.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }
}
