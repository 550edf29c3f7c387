/*
 * Draws a tile made of a colored panel, with a label and an icon centered inside it and a caption
 * centered beneath it. The size comes from the view's minimum width and height, not from the
 * parent's measure specs, so whoever sets those minimums fixes the tile's size. onMeasure sizes
 * the panel from the width and the icon from the panel. onLayout stacks the children upward from
 * the bottom edge, so each position depends on a child placed before it.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.model.GenericConst;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;

public class ShortcutCoverView extends ViewGroup {

    // colored part
    private View coloredView;
    private TextView seeMoreTextView;
    private ImageView iconImageView;
    // text below the colored part
    private TextView emptyTextView;

    public ShortcutCoverView(Context context) {
        super(context);
    }

    public ShortcutCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShortcutCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        coloredView = findViewById(R.id.colored_view);
        seeMoreTextView = findViewById(R.id.see_more_text_view);
        iconImageView = findViewById(R.id.icon_view);
        emptyTextView = findViewById(R.id.empty_text_view);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both measure specs are ignored. A zero minimum width measures the panel, label and icon
        // to zero width.
        int width = getMinimumWidth();
        int height = getMinimumHeight();

        // The panel takes 92% of the width; for example, a 200 px minimum gives 184 px. Its height
        // is that width times ISO_A4_RATIO.
        int coloredWidth = (width * 92) / 100;
        int coloredHeight = (int) (coloredWidth * GenericConst.ISO_A4_RATIO);
        coloredView.measure(MeasureSpec.makeMeasureSpec(coloredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(coloredHeight, MeasureSpec.EXACTLY));

        // The label may wrap within 95% of the panel, which is 174 px for a 184 px panel.
        seeMoreTextView.measure(MeasureSpec.makeMeasureSpec(((coloredWidth * 95) / 100), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The icon is narrower than the panel by this divisor and square, so that it fits in the
        // panel under the text. For example, a 184 px panel gives a 113 x 113 px icon.
        int iconWidth = (int) (coloredView.getMeasuredWidth() / GenericConst.GOLDEN_RATIO);
        int iconHeight = iconWidth;

        iconImageView.measure(MeasureSpec.makeMeasureSpec(iconWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(iconHeight, MeasureSpec.EXACTLY));

        // The caption is measured without limits, so a caption wider than the tile gets a negative
        // left offset in onLayout.
        emptyTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // arrange the empty text view
        int width = r - l;
        int height = b - t;

        // The caption sits flush with the bottom edge, centered horizontally. It must be laid out
        // before the panel, because the panel's bottom reads emptyTextView.getTop().
        int emptyTextViewLeft = (width - emptyTextView.getMeasuredWidth()) / 2;
        int emptyTextViewRight = emptyTextViewLeft + emptyTextView.getMeasuredWidth();
        int emptyTextViewTop = height - emptyTextView.getMeasuredHeight();
        int emptyTextViewBottom = emptyTextViewTop + emptyTextView.getMeasuredHeight();
        emptyTextView.layout(emptyTextViewLeft, emptyTextViewTop, emptyTextViewRight, emptyTextViewBottom);

        // arrange the colored view
        int coloredViewLeft = 0;
        int coloredViewRight = coloredViewLeft + coloredView.getMeasuredWidth();

        // The panel ends 9 dp above the caption and is left-aligned at 0, so the 8% of width it
        // does not use stays on the right.
        int coloredViewBottom = emptyTextView.getTop() - Utils.convertDpToPx(getContext(), 9);
        int coloredViewTop = coloredViewBottom - coloredView.getMeasuredHeight();
        coloredView.layout(coloredViewLeft, coloredViewTop, coloredViewRight, coloredViewBottom);

        // arrange the see more text view
        int groupHeight = seeMoreTextView.getMeasuredHeight() + iconImageView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 8);

        // Label and icon are centered as one group inside the panel. The group height is label
        // height plus icon height plus 8 dp, and half of the leftover panel height goes above the
        // label.
        int seeMoreTextViewLeft = coloredView.getLeft() + ((coloredView.getMeasuredWidth() - seeMoreTextView.getMeasuredWidth()) / 2);
        int seeMoreTextViewTop = coloredView.getTop() + ((coloredView.getMeasuredHeight() - groupHeight) / 2);
        int seeMoreTextViewRight = seeMoreTextViewLeft + seeMoreTextView.getMeasuredWidth();
        int seeMoreTextViewBottom = seeMoreTextViewTop + seeMoreTextView.getMeasuredHeight();
        seeMoreTextView.layout(seeMoreTextViewLeft, seeMoreTextViewTop, seeMoreTextViewRight, seeMoreTextViewBottom);

        // arrange the icon
        int iconLeft = coloredView.getLeft() + ((coloredView.getMeasuredWidth() - iconImageView.getMeasuredWidth()) / 2);
        // The icon sits 5 dp below the label's bottom and is centered horizontally in the panel,
        // like the label.
        int iconTop = seeMoreTextView.getBottom() + Utils.convertDpToPx(getContext(), 5);
        int iconRight = iconLeft + iconImageView.getMeasuredWidth();
        int iconBottom = iconTop + iconImageView.getMeasuredHeight();
        iconImageView.layout(iconLeft, iconTop, iconRight, iconBottom);
    }

    /**
     * Adds nothing to IssueCoverView.IssueViewHolder; it gives shortcut tiles their own holder
     * type.
     */
    public static class ShortcutCoverViewHolder extends IssueCoverView.IssueViewHolder {

        public ShortcutCoverViewHolder(View itemView) {
            super(itemView);
        }
    }
}
