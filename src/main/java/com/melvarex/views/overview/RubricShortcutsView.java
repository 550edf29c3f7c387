package com.melvarex.views.overview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.google.android.material.chip.ChipGroup;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Rubric shortcuts module of the home tab: one tappable chip per rubric, wrapped over as many
 * lines as needed, in the order they are added. A tap reports the chip's rubric id. Built in
 * code.
 */
public class RubricShortcutsView extends ChipGroup {

    public interface RubricShortcutsViewCallback {
        void onDataClicked(String rubricId);
    }

    /**
     * Held weakly, so the caller must keep its own reference for taps to be delivered.
     */
    private WeakReference<RubricShortcutsViewCallback> rubricShortcutsViewCallbackWeakReference;

    public RubricShortcutsView(Context context) {
        super(context);
        initView();
    }

    public RubricShortcutsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public RubricShortcutsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        int padding = Utils.convertDpToPx(getContext(), 15);
        setPadding(padding, 0, padding, 0);
        setChipSpacing(Utils.convertDpToPx(getContext(), 8));

        rubricShortcutsViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setRubricShortcutsViewCallback(RubricShortcutsViewCallback rubricShortcutsViewCallback) {
        rubricShortcutsViewCallbackWeakReference = new WeakReference<>(rubricShortcutsViewCallback);
    }

    /**
     * Appends a chip showing the title; a tap on it reports the rubric id.
     */
    public void addLink(String rubricId, String title) {
        TextView chip = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.rubric_shortcut_chip_layout, this, false);
        chip.setText(title);
        chip.setTag(R.string.view_tag_key, rubricId);
        chip.setOnClickListener(onClickListener);
        addView(chip);
    }

    private final OnClickListener onClickListener = view -> {
        if (rubricShortcutsViewCallbackWeakReference.get() != null) {
            rubricShortcutsViewCallbackWeakReference.get().onDataClicked((String) view.getTag(R.string.view_tag_key));
        }
    };
}
