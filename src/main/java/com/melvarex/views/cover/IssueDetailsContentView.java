/*
 * Shows an issue's title and date, an optional table-of-contents button, an enrichment and a
 * reflow button side by side, and up to three horizontal cover lists, stacked top to bottom and
 * centred. onFinishInflate binds the children from the inflated layout. fillViewWithData copies an
 * IssueDetailsViewAdapter into them and sets each optional child VISIBLE or GONE. onMeasure and
 * onLayout then read those visibilities to size and place the children. The height is the sum of
 * the shown children plus fixed dp gaps, while the width is whatever the parent's spec offers.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.HorizontalCoverListWidget;

public class IssueDetailsContentView extends ViewGroup {

    // Views
    private TextView issueTitleTextView;
    private TextView issueDateTextView;

    /**
     * Shown only when the adapter's tableOfContentsAvailable flag is set, and exposed to callers
     * as a plain View through getTableOfContentsButton.
     */
    private TextView tableOfContentsButton;

    /**
     * The enrichment icon and label, like the reflow pair below, are shown or hidden together and
     * make up one button row; layout puts the two pairs in the left and right halves when both are
     * shown.
     */
    private ImageView enrichmentIconImageView;
    private TextView enrichedTextView;

    private ImageView reflowIconImageView;
    private TextView reflowTextView;

    /**
     * A list is filled only when its flag is set, so a hidden list is not refilled and keeps
     * whatever measured size it last had.
     */
    private HorizontalCoverListWidget extractsHorizontalListView;
    private HorizontalCoverListWidget supplementsHorizontalListView;
    private HorizontalCoverListWidget suggestionsHorizontalListView;

    public IssueDetailsContentView(Context context) {
        super(context);
    }

    public IssueDetailsContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IssueDetailsContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Runs after the XML children are inflated; until then every field is null, so
     * fillViewWithData, measuring and the getters need a view inflated from a layout holding these
     * ids.
     */
    @Override protected void onFinishInflate() {
        super.onFinishInflate();

        issueTitleTextView = findViewById(R.id.issue_title_text_view);
        issueDateTextView = findViewById(R.id.issue_date_text_view);

        tableOfContentsButton = findViewById(R.id.table_of_contents_button);

        enrichmentIconImageView = findViewById(R.id.enrichment_icon_image_view);
        enrichedTextView = findViewById(R.id.enriched_text_view);

        reflowIconImageView = findViewById(R.id.reflow_icon_image_view);
        reflowTextView = findViewById(R.id.reflow_text_view);

        extractsHorizontalListView = findViewById(R.id.extracts_view);
        supplementsHorizontalListView = findViewById(R.id.supplements_view);
        suggestionsHorizontalListView = findViewById(R.id.suggestions_view);
    }

    /*
     * Data modifier
     */
    protected void fillViewWithData(IssueDetailsViewAdapter adapter) {
        // The table of contents, enrichment and reflow buttons are shown or hidden from their
        // flags on every call, so a refill for an issue without them hides them again.
        issueTitleTextView.setText(adapter.title);
        // Title and date are set on every call and are never hidden; measure and layout always
        // count them.
        issueDateTextView.setText(adapter.date);

        tableOfContentsButton.setVisibility(adapter.tableOfContentsAvailable ? VISIBLE : GONE);

        enrichmentIconImageView.setVisibility(adapter.enrichmentAvailable ? VISIBLE : GONE);
        enrichedTextView.setVisibility(adapter.enrichmentAvailable ? VISIBLE : GONE);

        reflowIconImageView.setVisibility(adapter.reflowAvailable ? VISIBLE : GONE);
        reflowTextView.setVisibility(adapter.reflowAvailable ? VISIBLE : GONE);

        extractsHorizontalListView.setVisibility(!adapter.extractListAvailable ? View.GONE : View.VISIBLE);
        if (adapter.extractListAvailable) extractsHorizontalListView.fillViewWithData(adapter.extractsHorizontalCoverListAdapter);

        supplementsHorizontalListView.setVisibility(!adapter.supplementListAvailable ? View.GONE : View.VISIBLE);
        if (adapter.supplementListAvailable) supplementsHorizontalListView.fillViewWithData(adapter.supplementsHorizontalCoverListAdapter);

        suggestionsHorizontalListView.setVisibility(!adapter.suggestionsListAvailable ? View.GONE : View.VISIBLE);
        if (adapter.suggestionsListAvailable) suggestionsHorizontalListView.fillViewWithData(adapter.suggestionsHorizontalCoverListAdapter);
    }

    /*
     * Views getter
     */

    protected View getTableOfContentsButton() {
        // The getters return the children bound in onFinishInflate, or null before it has run.
        return tableOfContentsButton;
    }

    protected HorizontalCoverListWidget getExtractsHorizontalListView() {
        return extractsHorizontalListView;
    }

    protected HorizontalCoverListWidget getSupplementsHorizontalListView() {
        return supplementsHorizontalListView;
    }

    protected HorizontalCoverListWidget getSuggestionsHorizontalListView() {
        return suggestionsHorizontalListView;
    }

    /*
     * Measuring flow
     */

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the width of the parent's spec is used, and the height spec is ignored. The title
        // is capped at 90% of that width, e.g. 1080px gives at most 972px, so long titles wrap.
        int contentWidth = MeasureSpec.getSize(widthMeasureSpec);

        // Measure each child and sum the margins
        int measuredHeight = 0;

        // 30dp margin top
        measuredHeight += Utils.convertDpToPx(getContext(), 30);

        // Issue title
        issueTitleTextView.measure(MeasureSpec.makeMeasureSpec(contentWidth * 9/10, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Issue date
        measuredHeight += Utils.convertDpToPx(getContext(), 20);
        // The date and the other labels get UNSPECIFIED specs, so they take their natural size and
        // are not limited to the content width.
        issueDateTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Table of contents button
        if (tableOfContentsButton.getVisibility() == VISIBLE) {
            tableOfContentsButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // The 30dp counted here goes with the table of contents button only while it is shown,
            // so a hidden button costs no height.
            measuredHeight += Utils.convertDpToPx(getContext(), 30);
        }

        // Enrichment button
        if (enrichmentIconImageView.getVisibility() == VISIBLE) {
            // Both icons are forced to the same 30dp square, so the button row height chosen below
            // is that converted size whichever icon supplies it.
            enrichmentIconImageView.measure(
                    MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY));
            enrichedTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        // Reflow button
        if (reflowIconImageView.getVisibility() == VISIBLE) {
            reflowIconImageView.measure(
                    MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY));
            reflowTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        // Extract list
        if (extractsHorizontalListView.getVisibility() == VISIBLE) {
            // Each list fills the full width exactly and chooses its own height.
            extractsHorizontalListView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            measuredHeight += Utils.convertDpToPx(getContext(), 20);
        }

        // Supplement list
        if (supplementsHorizontalListView.getVisibility() == VISIBLE) {
            supplementsHorizontalListView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            measuredHeight += Utils.convertDpToPx(getContext(), 10);
        }

        // Suggestions list
        if (suggestionsHorizontalListView.getVisibility() == VISIBLE) {
            suggestionsHorizontalListView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            measuredHeight += Utils.convertDpToPx(getContext(), 20);
        }

        // Measure the final height
        int buttonRowHeight = 0;
        // The row is counted once even with both buttons shown, because they sit side by side. The
        // enrichment icon is preferred, and the reflow icon is used only when enrichment is
        // hidden.
        if (enrichmentIconImageView.getVisibility() == VISIBLE) buttonRowHeight = enrichmentIconImageView.getMeasuredHeight();
        if (buttonRowHeight == 0 && reflowIconImageView.getVisibility() == VISIBLE) buttonRowHeight = reflowIconImageView.getMeasuredHeight();

        // With both buttons hidden buttonRowHeight stays 0 and the row adds nothing. If 30dp
        // converts to 90px and 20dp to 60px, a shown row adds 150px.
        if (buttonRowHeight > 0) measuredHeight += Utils.convertDpToPx(getContext(), 20);

        // The shown children's measured heights are summed. A hidden child is left out, as it
        // keeps the height it was measured at when an earlier fill showed it.
        measuredHeight += issueTitleTextView.getMeasuredHeight()
                + issueDateTextView.getMeasuredHeight()
                + (tableOfContentsButton.getVisibility() == VISIBLE ? tableOfContentsButton.getMeasuredHeight() : 0)
                + buttonRowHeight
                + (extractsHorizontalListView.getVisibility() == VISIBLE ? extractsHorizontalListView.getMeasuredHeight() : 0)
                + (supplementsHorizontalListView.getVisibility() == VISIBLE ? supplementsHorizontalListView.getMeasuredHeight() : 0)
                + (suggestionsHorizontalListView.getVisibility() == VISIBLE ? suggestionsHorizontalListView.getMeasuredHeight() : 0);

        // Example with only title and date shown: 30dp + 20dp + title + date, so with gaps of 90px
        // and 60px and texts measuring 120px and 45px the height is 315px.
        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // currentHeight is the running top of the next child, starting 30dp down. Each child is
        // centred by (contentWidth - childWidth) / 2, and the left, right and bottom parameters
        // are reused as scratch values.
        int contentWidth = right - left;

        int currentHeight = 0;

        // Layout issue title
        currentHeight += Utils.convertDpToPx(getContext(), 30);
        left = (contentWidth - issueTitleTextView.getMeasuredWidth()) / 2;
        right = left + issueTitleTextView.getMeasuredWidth();
        bottom = currentHeight + issueTitleTextView.getMeasuredHeight();
        issueTitleTextView.layout(left, currentHeight, right, bottom);
        // Reading getBottom back after each layout makes the next gap start where this child
        // actually ends.
        currentHeight = issueTitleTextView.getBottom();

        // Layout issue date
        currentHeight += Utils.convertDpToPx(getContext(), 10);
        left = (contentWidth - issueDateTextView.getMeasuredWidth()) / 2;
        right = left + issueDateTextView.getMeasuredWidth();
        bottom = currentHeight + issueDateTextView.getMeasuredHeight();
        issueDateTextView.layout(left, currentHeight, right, bottom);
        currentHeight = issueDateTextView.getBottom();

        // Layout table of contents button
        if (tableOfContentsButton.getVisibility() == VISIBLE) {
            currentHeight += Utils.convertDpToPx(getContext(), 20);
            left = (contentWidth - tableOfContentsButton.getMeasuredWidth()) / 2;
            right = left + tableOfContentsButton.getMeasuredWidth();
            bottom = currentHeight + tableOfContentsButton.getMeasuredHeight();
            tableOfContentsButton.layout(left, currentHeight, right, bottom);
            currentHeight = tableOfContentsButton.getBottom();
        }

        // Bottom of the views above the enrichment and reflow buttons
        int buttonsTop = currentHeight;

        // Layout Enrich button, in the left half unless reflow is hidden
        int enrichmentWidth = enrichmentIconImageView.getMeasuredWidth() * 125 / 100 + enrichedTextView.getMeasuredWidth();
        // With a 1000px view, a 90px icon and a 200px label, enrichmentWidth is 112 + 200 = 312,
        // counting a 25% icon gap. Then left = (500 - 312) / 2 = 94 centres the pair in the left
        // half, and with reflow hidden, left = (1000 - 312) / 2 = 344 centres it in the whole
        // width.
        left = ((contentWidth / 2) - enrichmentWidth) / 2;
        if (reflowIconImageView.getVisibility() != VISIBLE) left = (contentWidth - enrichmentWidth) / 2;
        // The icon is laid out even when hidden, but the 20dp gap is added only when it is shown.
        if (enrichmentIconImageView.getVisibility() == VISIBLE) currentHeight += Utils.convertDpToPx(getContext(), 20);
        right = left + enrichmentIconImageView.getMeasuredWidth();
        bottom = currentHeight + enrichmentIconImageView.getMeasuredHeight();
        enrichmentIconImageView.layout(left, currentHeight, right, bottom);

        // The label starts a quarter of the icon's width to its right, the same 25% counted in
        // enrichmentWidth: 94 + 90 + 22 = 206.
        left = enrichmentIconImageView.getRight() + (enrichmentIconImageView.getMeasuredWidth() * 25 / 100);
        // Centres the label vertically on the icon; a label taller than the icon gets a negative
        // offset and starts above the icon's top.
        currentHeight = enrichmentIconImageView.getTop() + ((enrichmentIconImageView.getMeasuredHeight() - enrichedTextView.getMeasuredHeight()) / 2);
        right = left + enrichedTextView.getMeasuredWidth();
        bottom = currentHeight + enrichedTextView.getMeasuredHeight();
        enrichedTextView.layout(left, currentHeight, right, bottom);

        // Layout reflow, in the right half unless enrichment is hidden
        int reflowWidth = reflowIconImageView.getMeasuredWidth() * 125 / 100 + reflowTextView.getMeasuredWidth();
        // With the same sizes, reflowWidth is 312 and left = 500 + 94 = 594, mirroring the
        // enrichment pair in the right half; with enrichment hidden it becomes 344.
        left = (contentWidth / 2);
        int reflowOffset = ((contentWidth / 2) - reflowWidth) / 2;
        left += reflowOffset;
        if (enrichmentIconImageView.getVisibility() != VISIBLE) left = (contentWidth - reflowWidth) / 2;
        // Starting again from buttonsTop puts reflow on the same row as enrichment rather than
        // below it.
        currentHeight = buttonsTop;
        if (reflowIconImageView.getVisibility() == VISIBLE) currentHeight = buttonsTop + Utils.convertDpToPx(getContext(), 20);
        right = left + reflowIconImageView.getMeasuredWidth();
        bottom = currentHeight + reflowIconImageView.getMeasuredHeight();
        reflowIconImageView.layout(left, currentHeight, right, bottom);

        // The reflow label sits a fixed 10dp right of its icon and is centred on it vertically the
        // same way as the enrichment label.
        left = reflowIconImageView.getRight() + Utils.convertDpToPx(getContext(), 10);
        currentHeight = reflowIconImageView.getTop() + ((reflowIconImageView.getMeasuredHeight() - reflowTextView.getMeasuredHeight()) / 2);
        right = left + reflowTextView.getMeasuredWidth();
        bottom = currentHeight + reflowTextView.getMeasuredHeight();
        reflowTextView.layout(left, currentHeight, right, bottom);

        // Layout extract list
        left = (contentWidth - extractsHorizontalListView.getMeasuredWidth()) / 2;
        // Both icons share one top and one exact height, so the bottom of whichever is shown marks
        // the row's end; with neither shown, the list starts at buttonsTop.
        currentHeight = buttonsTop;
        if (enrichmentIconImageView.getVisibility() == VISIBLE) currentHeight = enrichmentIconImageView.getBottom();
        else if (reflowIconImageView.getVisibility() == VISIBLE) currentHeight = reflowIconImageView.getBottom();
        if (extractsHorizontalListView.getVisibility() == VISIBLE) currentHeight += Utils.convertDpToPx(getContext(), 20);
        right = left + extractsHorizontalListView.getMeasuredWidth();
        bottom = currentHeight + extractsHorizontalListView.getMeasuredHeight();
        extractsHorizontalListView.layout(left, currentHeight, right, bottom);

        // Layout Supplement list
        left = (contentWidth - supplementsHorizontalListView.getMeasuredWidth()) / 2;
        // The list starts at the extract list's bottom, or at its top when that list is hidden, as
        // a hidden list keeps the height it was measured at when an earlier fill showed it.
        currentHeight = extractsHorizontalListView.getVisibility() == VISIBLE ? extractsHorizontalListView.getBottom() : extractsHorizontalListView.getTop();
        if (supplementsHorizontalListView.getVisibility() == VISIBLE) currentHeight += Utils.convertDpToPx(getContext(), 10);
        right = left + supplementsHorizontalListView.getMeasuredWidth();
        bottom = currentHeight + supplementsHorizontalListView.getMeasuredHeight();
        supplementsHorizontalListView.layout(left, currentHeight, right, bottom);

        // Layout Suggestion list
        left = (contentWidth - suggestionsHorizontalListView.getMeasuredWidth()) / 2;
        // Suggestions always start 10dp below the supplement list's bottom (its top when it is
        // hidden), whether or not either list is shown.
        currentHeight = (supplementsHorizontalListView.getVisibility() == VISIBLE ? supplementsHorizontalListView.getBottom() : supplementsHorizontalListView.getTop()) + Utils.convertDpToPx(getContext(), 10);
        right = left + suggestionsHorizontalListView.getMeasuredWidth();
        bottom = currentHeight + suggestionsHorizontalListView.getMeasuredHeight();
        suggestionsHorizontalListView.layout(left, currentHeight, right, bottom);
    }

    /**
     * Plain holder read by fillViewWithData. Each flag picks VISIBLE or GONE for its children, and
     * each list adapter is read only when its flag is true, so with the flag false it may be left
     * null.
     */
    public static class IssueDetailsViewAdapter {
        public String title;
        public String date;

        public boolean tableOfContentsAvailable;

        public boolean enrichmentAvailable;
        public boolean reflowAvailable;

        public boolean extractListAvailable;
        public HorizontalCoverListWidget.HorizontalCoverListAdapter extractsHorizontalCoverListAdapter;

        public boolean supplementListAvailable;
        public HorizontalCoverListWidget.HorizontalCoverListAdapter supplementsHorizontalCoverListAdapter;

        public boolean suggestionsListAvailable;
        public HorizontalCoverListWidget.HorizontalCoverListAdapter suggestionsHorizontalCoverListAdapter;
    }
}
