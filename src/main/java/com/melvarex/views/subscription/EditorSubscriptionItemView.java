package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvarex.myguitarmag.R;

/**
 * One row of the editor subscription summary (EditorSubscriptionLogoutView), the root of
 * {@code R.layout.editor_subscription_item_layout}. It shows either a rubric with the number of
 * its issues the subscription gives (ISSUE_COUNT, subscription by content), or the dates of one
 * subscription period (PERIOD).
 */
public class EditorSubscriptionItemView extends LinearLayout {

    /**
     * The two kinds of rows.
     */
    public enum ViewType {
        ISSUE_COUNT,
        PERIOD
    }

    private TextView rubricNameTextView;
    private TextView issueCountTextView;
    private TextView periodTextView;

    public EditorSubscriptionItemView(@NonNull Context context) {
        super(context);
    }

    public EditorSubscriptionItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public EditorSubscriptionItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        rubricNameTextView = findViewById(R.id.rubric_name_text_view);
        issueCountTextView = findViewById(R.id.issue_count_text_view);
        periodTextView = findViewById(R.id.period_text_view);
    }

    /**
     * An ISSUE_COUNT row shows rubricName and issueCount; a PERIOD row shows period only.
     */
    public void fillViewWithData(@NonNull EditorSubscriptionItemViewAdapter editorSubscriptionItemViewAdapter) {
        boolean isPeriod = editorSubscriptionItemViewAdapter.viewType == ViewType.PERIOD;

        rubricNameTextView.setVisibility(isPeriod ? View.GONE : View.VISIBLE);
        issueCountTextView.setVisibility(isPeriod ? View.GONE : View.VISIBLE);
        periodTextView.setVisibility(isPeriod ? View.VISIBLE : View.GONE);

        if (isPeriod) {
            periodTextView.setText(editorSubscriptionItemViewAdapter.period);
        } else {
            rubricNameTextView.setText(editorSubscriptionItemViewAdapter.rubricName);
            issueCountTextView.setText(editorSubscriptionItemViewAdapter.issueCount);
        }
    }

    public static class EditorSubscriptionItemViewAdapter {
        public ViewType viewType;
        public String rubricName;
        /**
         * The count with its noun, e.g. "2 issues".
         */
        public String issueCount;
        /**
         * The period's dates, e.g. "From 2024-01-01 to 2030-12-31".
         */
        public String period;
    }
}
