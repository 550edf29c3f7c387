package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;

/**
 * The preview and main-action buttons of the issue details screen. It is a direct child of
 * IssueDetailsLayout in {@code issue_details_activity}, holding the two TextViews
 * {@code preview_button} and {@code main_action_button} (XlCoverDelegate tells them apart by
 * these ids), and {@link DetailsViewButtonsBehaviour} centres it on the top edge of the scrolling
 * content.
 * <p>
 * As in the button block of ALaUneView, both buttons take the width of the wider one. With the
 * preview shown, the pair is centred with 10 dp between them; otherwise the main button is
 * centred alone.
 */
public class IssueDetailsButtonsView extends ViewGroup {

    private TextView previewButtonTextView;
    private TextView mainActionButtonTextView;

    public IssueDetailsButtonsView(Context context) {
        super(context);
    }

    public IssueDetailsButtonsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IssueDetailsButtonsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        previewButtonTextView = findViewById(R.id.preview_button);
        mainActionButtonTextView = findViewById(R.id.main_action_button);
    }

    public TextView getPreviewButtonTextView() {
        return previewButtonTextView;
    }

    public TextView getMainActionButtonTextView() {
        return mainActionButtonTextView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        previewButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mainActionButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Must follow the UNSPECIFIED measurements above, since it reads their natural widths.
        makeButtonsSizeEqual();

        int height = mainActionButtonTextView.getMeasuredHeight();
        if (previewButtonTextView.getVisibility() == View.VISIBLE && previewButtonTextView.getMeasuredHeight() > height) {
            height = previewButtonTextView.getMeasuredHeight();
        }

        setMeasuredDimension(width, height);
    }

    /**
     * Re-measures both buttons at the wider of their natural widths. A hidden preview button does
     * not widen the main one.
     */
    private void makeButtonsSizeEqual() {
        int equalPreferredButtonWidth = mainActionButtonTextView.getMeasuredWidth();
        if (previewButtonTextView.getVisibility() == View.VISIBLE && equalPreferredButtonWidth < previewButtonTextView.getMeasuredWidth()) {
            equalPreferredButtonWidth = previewButtonTextView.getMeasuredWidth();
        }

        previewButtonTextView.measure(MeasureSpec.makeMeasureSpec(equalPreferredButtonWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mainActionButtonTextView.measure(MeasureSpec.makeMeasureSpec(equalPreferredButtonWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;

        int mainActionButtonLeft = (width - mainActionButtonTextView.getMeasuredWidth()) / 2;
        if (previewButtonTextView.getVisibility() == View.VISIBLE) {
            // The preview ends 5 dp left of the centre and the main button starts 5 dp right of
            // it.
            int previewButtonRight = width / 2 - Utils.convertDpToPx(getContext(), 5);
            int previewButtonLeft = previewButtonRight - previewButtonTextView.getMeasuredWidth();
            int previewButtonTop = (height - previewButtonTextView.getMeasuredHeight()) / 2;
            previewButtonTextView.layout(previewButtonLeft, previewButtonTop, previewButtonRight,
                    previewButtonTop + previewButtonTextView.getMeasuredHeight());

            mainActionButtonLeft = width / 2 + Utils.convertDpToPx(getContext(), 5);
        }

        int mainActionButtonTop = (height - mainActionButtonTextView.getMeasuredHeight()) / 2;
        mainActionButtonTextView.layout(mainActionButtonLeft, mainActionButtonTop,
                mainActionButtonLeft + mainActionButtonTextView.getMeasuredWidth(),
                mainActionButtonTop + mainActionButtonTextView.getMeasuredHeight());
    }
}
