/*
 * Renders one row of an issue's table of contents: either a section header that shows only a
 * theme, or an entry that shows a title and a description. fillViewWithData stores the row data
 * and sets which children are visible. onMeasure and onLayout then read that stored data to decide
 * which of the three text children to size and place by hand. Text widths leave a 2.5% margin on
 * each side, and the vertical gaps are fixed dp steps. The nested holder wraps a row for a
 * RecyclerView.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;

public class IssueTableContentsItemView extends ViewGroup {

    /**
     * Row data from the last fillViewWithData call. onMeasure and onLayout dereference it, so a
     * row must be filled before its first measure pass.
     */
    private IssueTableContentsItemViewAdapter issueTableContentsItemViewAdapter;
    // views
    private TextView themeTextView;
    private TextView titleTextView;
    private TextView descriptionTextView;

    public IssueTableContentsItemView(Context context) {
        super(context);
    }

    public IssueTableContentsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IssueTableContentsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        themeTextView = findViewById(R.id.theme_text_view);
        titleTextView = findViewById(R.id.title_text_view);
        descriptionTextView = findViewById(R.id.description_text_view);
    }

    /**
     * Only the texts of the visible branch are set. The hidden views keep whatever text they last
     * held, which is not shown while they are GONE.
     */
    public void fillViewWithData(IssueTableContentsItemViewAdapter issueTableContentsItemViewAdapter) {
        this.issueTableContentsItemViewAdapter = issueTableContentsItemViewAdapter;

        if (issueTableContentsItemViewAdapter.isHeader) {
            themeTextView.setText(issueTableContentsItemViewAdapter.theme);
            themeTextView.setVisibility(VISIBLE);
            titleTextView.setVisibility(GONE);
            descriptionTextView.setVisibility(GONE);
        } else {
            titleTextView.setText(issueTableContentsItemViewAdapter.title);
            descriptionTextView.setText(issueTableContentsItemViewAdapter.description);

            // display
            themeTextView.setVisibility(GONE);
            titleTextView.setVisibility(VISIBLE);
            descriptionTextView.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the width of the parent's spec is used. The height is summed from the children, so
        // the row wraps its content whatever height the parent offers.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;

        if (issueTableContentsItemViewAdapter.isHeader) {
            // A header's theme is measured with no width limit, so it is not wrapped to the row
            // width.
            themeTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            height += themeTextView.getMeasuredHeight();

            // 30 dp above the theme, matching the top offset that onLayout gives it.
            height += Utils.convertDpToPx(getContext(), 30);

        } else {

            if (!Utils.isEmptyString(issueTableContentsItemViewAdapter.title)) {
                // Text may use at most 95% of the row. With a 1080 px row that is 1026 px, and
                // onLayout's 27 px left margin leaves the same 27 px free on the right.
                titleTextView.measure(MeasureSpec.makeMeasureSpec(((width * 95) / 100), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height += titleTextView.getMeasuredHeight();
                height += Utils.convertDpToPx(getContext(), 15);
            } else {
                // A recycled row may still hold the measured height of an earlier title, which
                // onLayout would leave above the description.
                titleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
            }

            // An empty description adds neither its height nor its 15 dp gap.
            if (!Utils.isEmptyString(issueTableContentsItemViewAdapter.description)) {
                descriptionTextView.measure(MeasureSpec.makeMeasureSpec(((width * 95) / 100), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height += descriptionTextView.getMeasuredHeight();
                height += Utils.convertDpToPx(getContext(), 15);
            }
        }
        // For an entry, this final 15 dp is the top offset onLayout gives the title; for a header,
        // it is padding below the theme. So a titled entry is 15 dp + title height + 15 dp +
        // description height + 15 dp tall.
        height += Utils.convertDpToPx(getContext(), 15);

        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;

        if (issueTableContentsItemViewAdapter.isHeader) {

            // Half of 5% of the width. For a 1080 px row: 54 / 2 = 27 px, the same amount the 95%
            // text limit leaves on the right.
            int margin = ((width * 5) / 100) / 2;

            int top = Utils.convertDpToPx(getContext(), 30);

            int themeTextViewLeft = margin;
            int themeTextViewRight = themeTextViewLeft + themeTextView.getMeasuredWidth();
            int themeTextViewTop = top;
            int themeTextViewBottom = themeTextViewTop + themeTextView.getMeasuredHeight();

            themeTextView.layout(themeTextViewLeft, themeTextViewTop, themeTextViewRight, themeTextViewBottom);

        } else {

            int margin = ((width * 5) / 100) / 2;

            int top = Utils.convertDpToPx(getContext(), 15);

            int titleTextViewLeft = margin;
            int titleTextViewRight = titleTextViewLeft + titleTextView.getMeasuredWidth();
            int titleTextViewTop = top;
            int titleTextViewBottom = titleTextViewTop + titleTextView.getMeasuredHeight();

            titleTextView.layout(titleTextViewLeft, titleTextViewTop, titleTextViewRight, titleTextViewBottom);

            // The description starts 15 dp below the title's actual bottom. An empty title,
            // measured at zero height, therefore puts the description 30 dp from the top.
            top = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);

            int descriptionTextViewLeft = margin;
            int descriptionTextViewRight = descriptionTextViewLeft + descriptionTextView.getMeasuredWidth();
            int descriptionTextViewTop = top;
            int descriptionTextViewBottom = descriptionTextViewTop + descriptionTextView.getMeasuredHeight();

            descriptionTextView.layout(descriptionTextViewLeft, descriptionTextViewTop, descriptionTextViewRight, descriptionTextViewBottom);
        }
    }

    /**
     * Plain data for one row. isHeader selects whether theme, or title and description, are shown,
     * measured and laid out.
     */
    public static class IssueTableContentsItemViewAdapter {
        public boolean isHeader;
        public String theme;
        public String title;
        public String description;
    }

    /**
     * Holds the row view so that a RecyclerView adapter can reach it through
     * getIssueTableContentsItemView and fill it.
     */
    public static class IssueTableContentsItemViewHolder extends RecyclerView.ViewHolder {

        private final IssueTableContentsItemView issueTableContentsItemView;

        public IssueTableContentsItemViewHolder(IssueTableContentsItemView issueTableContentsItemView) {
            super(issueTableContentsItemView);
            this.issueTableContentsItemView = issueTableContentsItemView;
        }

        public IssueTableContentsItemView getIssueTableContentsItemView() {
            return issueTableContentsItemView;
        }
    }
}
