/*
 * Shows the summary of a connected editor subscription and forwards its logout tap. The children
 * come from XML and are looked up in onFinishInflate, which must run before fillViewWithData. Set
 * the callback after that point, because onFinishInflate resets the reference to an empty one.
 * Each fill sets the three texts and rebuilds the rows from the adapter's list.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvarex.myguitarmag.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The summary of the connected editor (publisher) subscription: a title, the account name, a
 * description, one EditorSubscriptionItemView row per rubric or period, and the logout button.
 * The view {@code logout_layout} of {@code R.layout.editor_subscription_layout}; the logout tap
 * goes to a weakly held callback.
 */
public class EditorSubscriptionLogoutView extends LinearLayout {

    public interface EditorSubscriptionLogoutViewCallback {
        void onLogoutButtonClicked();
    }

    private TextView titleTextView;
    private TextView accountNameTextView;
    private TextView descriptionTextView;
    private LinearLayout itemsLayout;

    /**
     * Held weakly: the owner keeps its own reference. Without a callback the tap does nothing.
     */
    private WeakReference<EditorSubscriptionLogoutViewCallback> editorSubscriptionLogoutViewCallbackWeakReference;

    public EditorSubscriptionLogoutView(@NonNull Context context) {
        super(context);
    }

    public EditorSubscriptionLogoutView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public EditorSubscriptionLogoutView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The constructors inflate nothing, so these ids must exist among the children inflated
        // from XML, and every field stays null until this point.
        titleTextView = findViewById(R.id.title_text_view);
        accountNameTextView = findViewById(R.id.account_name_text_view);
        descriptionTextView = findViewById(R.id.description_text_view);
        itemsLayout = findViewById(R.id.items_layout);
        // The reference is read when the tap happens, so a callback set later still receives it;
        // an unset or collected callback makes the tap do nothing.
        findViewById(R.id.logout_button).setOnClickListener(view -> {
            EditorSubscriptionLogoutViewCallback callback = editorSubscriptionLogoutViewCallbackWeakReference.get();
            if (callback != null) {
                callback.onLogoutButtonClicked();
            }
        });

        // This runs before any tap can happen, so get() always has a reference to call. It also
        // replaces any callback set before inflation finished.
        editorSubscriptionLogoutViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setEditorSubscriptionLogoutViewCallback(EditorSubscriptionLogoutViewCallback editorSubscriptionLogoutViewCallback) {
        this.editorSubscriptionLogoutViewCallbackWeakReference = new WeakReference<>(editorSubscriptionLogoutViewCallback);
    }

    /**
     * Replaces the rows shown before with one row per item adapter, in list order.
     */
    public void fillViewWithData(@NonNull EditorSubscriptionLogoutViewAdapter editorSubscriptionLogoutViewAdapter) {
        titleTextView.setText(editorSubscriptionLogoutViewAdapter.title);
        accountNameTextView.setText(editorSubscriptionLogoutViewAdapter.accountName);
        descriptionTextView.setText(editorSubscriptionLogoutViewAdapter.description);

        // The previous rows are removed first, so filling twice does not stack them; an empty list
        // leaves no rows.
        itemsLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (EditorSubscriptionItemView.EditorSubscriptionItemViewAdapter itemViewAdapter : editorSubscriptionLogoutViewAdapter.editorSubscriptionItemViewAdapterList) {
            // The row is inflated against the items layout without being attached, so it gets that
            // parent's layout params. The layout's root must be an EditorSubscriptionItemView, or
            // the cast fails.
            EditorSubscriptionItemView itemView = (EditorSubscriptionItemView) inflater
                    .inflate(R.layout.editor_subscription_item_layout, itemsLayout, false);
            itemView.fillViewWithData(itemViewAdapter);
            itemsLayout.addView(itemView);
        }
    }

    public static class EditorSubscriptionLogoutViewAdapter {
        public String accountName;
        public String title;
        public CharSequence description;
        /**
         * Final and created empty: callers add item adapters before filling, and their order
         * becomes the row order.
         */
        public final List<EditorSubscriptionItemView.EditorSubscriptionItemViewAdapter> editorSubscriptionItemViewAdapterList = new ArrayList<>();
    }
}
