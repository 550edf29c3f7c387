package com.melvarex.views.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.melvarex.myguitarmag.R;
import com.melvarex.views.widget.BackPressedCallback;

import java.lang.ref.WeakReference;

/**
 * The root of {@code R.layout.full_screen_fragment_layout} (FullscreenFragment): a toolbar with the
 * title and a back button over {@code content_layout}, where the child fragment goes. The back
 * button runs a weakly held BackPressedCallback.
 */
public class FullscreenFragmentLayout extends LinearLayout {

    private Toolbar toolbar;

    /**
     * Held weakly: the owner keeps its own reference. Without a callback the back button does
     * nothing.
     */
    private WeakReference<BackPressedCallback> backPressedCallbackWeakReference = new WeakReference<>(null);

    public FullscreenFragmentLayout(@NonNull Context context) {
        super(context);
    }

    public FullscreenFragmentLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FullscreenFragmentLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(view -> {
            BackPressedCallback callback = backPressedCallbackWeakReference.get();
            if (callback != null) {
                callback.onBackPressed();
            }
        });
    }

    public void setBackPressedCallback(BackPressedCallback backPressedCallback) {
        this.backPressedCallbackWeakReference = new WeakReference<>(backPressedCallback);
    }

    public void setTitle(String title) {
        toolbar.setTitle(title);
    }
}
