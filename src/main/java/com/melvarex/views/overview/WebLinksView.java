package com.melvarex.views.overview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.myguitarmag.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Web links module of the home tab: a title and a description above one row per link (icon and
 * label). A tap on a row reports the entry id, read from the tag {@code R.string.view_tag_key},
 * with the index of the link in the order of {@link WebLinksViewAdapter#addWebLink}. Built in
 * code, so it inflates its children in every constructor.
 */
public class WebLinksView extends LinearLayout {

    public interface WebLinksViewCallback {
        void onWebLinkClicked(String entryId, int webLinkIndex);
    }

    private TextView titleTextView;
    private TextView descriptionTextView;
    private LinearLayout linksLayout;

    /**
     * Held weakly, so the caller must keep its own reference for taps to be delivered.
     */
    private WeakReference<WebLinksViewCallback> webLinksViewCallbackWeakReference;

    public WebLinksView(Context context) {
        super(context);
        initView();
    }

    public WebLinksView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public WebLinksView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.overview_web_links_layout, this, true);

        titleTextView = findViewById(R.id.title_text_view);
        descriptionTextView = findViewById(R.id.description_text_view);
        linksLayout = findViewById(R.id.links_layout);

        webLinksViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setWebLinksViewCallback(WebLinksViewCallback webLinksViewCallback) {
        webLinksViewCallbackWeakReference = new WeakReference<>(webLinksViewCallback);
    }

    /**
     * Empty texts are hidden. The rows are rebuilt, one per link, each row keeping its link index
     * as its tag.
     */
    public void fillViewWithData(WebLinksViewAdapter webLinksViewAdapter) {
        titleTextView.setText(webLinksViewAdapter.title);
        titleTextView.setVisibility(Utils.isEmptyString(webLinksViewAdapter.title) ? GONE : VISIBLE);
        descriptionTextView.setText(webLinksViewAdapter.description);
        descriptionTextView.setVisibility(Utils.isEmptyString(webLinksViewAdapter.description) ? GONE : VISIBLE);

        linksLayout.removeAllViews();

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        for (int index = 0; index < webLinksViewAdapter.webLinkList.size(); index++) {
            WebLinkItem webLinkItem = webLinksViewAdapter.webLinkList.get(index);

            View rowView = layoutInflater.inflate(R.layout.web_link_item_layout, linksLayout, false);
            ((TextView) rowView.findViewById(R.id.label_text_view)).setText(webLinkItem.label);
            rowView.setTag(R.string.view_tag_key, index);
            rowView.setOnClickListener(onWebLinkClickListener);
            linksLayout.addView(rowView);

            loadIcon((ImageView) rowView.findViewById(R.id.icon_image_view), webLinkItem.iconURL);
        }
    }

    /**
     * Posted so that the size override uses the measured size. A link without icon keeps the
     * placeholder.
     */
    private void loadIcon(final ImageView iconImageView, final String iconURL) {
        if (Utils.isEmptyString(iconURL)) {
            return;
        }

        iconImageView.post(() -> Glide.with(getContext().getApplicationContext())
                .load(iconURL)
                .listener(new ImageRequestListener(getContext()))
                .apply(new RequestOptions()
                        .placeholder(R.drawable.square_placeholder)
                        .override(iconImageView.getMeasuredWidth(), iconImageView.getMeasuredHeight()))
                .into(iconImageView));
    }

    /**
     * The link index comes from the row's tag; the entry id from this view's tag (empty when
     * missing).
     */
    private final OnClickListener onWebLinkClickListener = view -> {
        if (webLinksViewCallbackWeakReference.get() == null) {
            return;
        }

        String entryId = getTag(R.string.view_tag_key) == null ? "" : getTag(R.string.view_tag_key).toString();
        webLinksViewCallbackWeakReference.get().onWebLinkClicked(entryId, (Integer) view.getTag(R.string.view_tag_key));
    };

    public static class WebLinksViewAdapter {
        public String title;
        public String description;

        private final List<WebLinkItem> webLinkList = new ArrayList<>();

        /**
         * Appends a link; its index is its position among the links added.
         */
        public void addWebLink(String iconURL, String label) {
            webLinkList.add(new WebLinkItem(iconURL, label));
        }
    }

    /**
     * One link row's data.
     */
    private static class WebLinkItem {
        private final String iconURL;
        private final String label;

        private WebLinkItem(String iconURL, String label) {
            this.iconURL = iconURL;
            this.label = label;
        }
    }
}
