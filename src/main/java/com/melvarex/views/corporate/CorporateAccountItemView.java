package com.melvarex.views.corporate;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvarex.myguitarmag.R;

/**
 * One row of the corporate account summary (CorporateSignOutView), the root of
 * {@code R.layout.corporate_account_item_layout}: a rubric and the number of its documents the
 * account has access to.
 */
public class CorporateAccountItemView extends LinearLayout {

    private TextView rubricNameTextView;
    private TextView documentCountTextView;

    public CorporateAccountItemView(@NonNull Context context) {
        super(context);
    }

    public CorporateAccountItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CorporateAccountItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        rubricNameTextView = findViewById(R.id.rubric_name_text_view);
        documentCountTextView = findViewById(R.id.document_count_text_view);
    }

    public void fillViewWithData(@NonNull CorporateAccountItemViewAdapter corporateAccountItemViewAdapter) {
        rubricNameTextView.setText(corporateAccountItemViewAdapter.rubricName);
        documentCountTextView.setText(corporateAccountItemViewAdapter.documentCount);
    }

    public static class CorporateAccountItemViewAdapter {
        public String rubricName;
        /**
         * The count with its noun, e.g. "3 documents".
         */
        public String documentCount;
    }
}
