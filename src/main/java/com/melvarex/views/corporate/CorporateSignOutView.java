package com.melvarex.views.corporate;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvarex.myguitarmag.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The summary of the signed-in corporate account: the account name, a description, one
 * CorporateAccountItemView row per rubric, a loader shown while the account's documents load,
 * and the sign-out button. The view {@code logout_layout} of
 * {@code R.layout.corporate_account_layout}; the sign-out tap goes to a weakly held callback.
 */
public class CorporateSignOutView extends LinearLayout {

    public interface CorporateSignOutViewCallback {
        void onSignOutButtonClicked();
    }

    private TextView accountNameTextView;
    private TextView descriptionTextView;
    private LinearLayout itemsLayout;
    private ProgressBar progressBar;

    /**
     * Held weakly: the owner keeps its own reference. Without a callback the tap does nothing.
     */
    private WeakReference<CorporateSignOutViewCallback> corporateSignOutViewCallbackWeakReference;

    public CorporateSignOutView(@NonNull Context context) {
        super(context);
    }

    public CorporateSignOutView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CorporateSignOutView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        accountNameTextView = findViewById(R.id.account_name_text_view);
        descriptionTextView = findViewById(R.id.description_text_view);
        itemsLayout = findViewById(R.id.items_layout);
        progressBar = findViewById(R.id.progress_bar);
        findViewById(R.id.logout_button).setOnClickListener(view -> {
            CorporateSignOutViewCallback callback = corporateSignOutViewCallbackWeakReference.get();
            if (callback != null) {
                callback.onSignOutButtonClicked();
            }
        });

        corporateSignOutViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Sets the sign-out callback.
     */
    public void setCorporateSignOutViewCallback(CorporateSignOutViewCallback corporateSignOutViewCallback) {
        this.corporateSignOutViewCallbackWeakReference = new WeakReference<>(corporateSignOutViewCallback);
    }

    /**
     * Replaces the rows shown before with one row per item adapter, in list order.
     */
    public void fillViewWithData(@NonNull CorporateSignOutViewAdapter corporateSignOutViewAdapter) {
        accountNameTextView.setText(corporateSignOutViewAdapter.accountName);
        descriptionTextView.setText(corporateSignOutViewAdapter.description);

        itemsLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (CorporateAccountItemView.CorporateAccountItemViewAdapter itemViewAdapter : corporateSignOutViewAdapter.corporateAccountItemViewAdapterList) {
            CorporateAccountItemView itemView = (CorporateAccountItemView) inflater
                    .inflate(R.layout.corporate_account_item_layout, itemsLayout, false);
            itemView.fillViewWithData(itemViewAdapter);
            itemsLayout.addView(itemView);
        }
    }

    public void setLoaderVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static class CorporateSignOutViewAdapter {
        public String accountName;
        public CharSequence description;
        public final List<CorporateAccountItemView.CorporateAccountItemViewAdapter> corporateAccountItemViewAdapterList = new ArrayList<>();
    }
}
