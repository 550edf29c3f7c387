package com.melvarex.views.overview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.BannerWidget;

import java.lang.ref.WeakReference;

/**
 * Information module of the home tab: a text and a button over an optional background image.
 * It is a {@link BannerWidget} (same layout, sizes and button handling) filled from an
 * {@link InfoViewAdapter}; the button reports the entry id read from the tag
 * {@code R.string.view_tag_key}.
 */
public class InfoView extends BannerWidget {

    public interface InfoViewCallback {
        void onDataClicked(String entryId);
    }

    /**
     * Held weakly, so the caller must keep its own reference for taps to be delivered.
     */
    private WeakReference<InfoViewCallback> infoViewCallbackWeakReference = new WeakReference<>(null);

    /**
     * Forwards the banner's button tap (with the entry id) to the info callback. Kept in a field
     * because BannerWidget holds its callback weakly.
     */
    private final BannerWidgetCallback bannerWidgetCallback = entryId -> {
        if (infoViewCallbackWeakReference.get() != null) {
            infoViewCallbackWeakReference.get().onDataClicked(entryId);
        }
    };

    public InfoView(Context context) {
        super(context);
        initView();
    }

    public InfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public InfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * An info module has no icon: the banner's icon slot is removed so the text takes the width.
     */
    private void initView() {
        findViewById(R.id.icon_image_view).setVisibility(GONE);
        setBannerWidgetCallback(bannerWidgetCallback);
    }

    public void setInfoViewCallback(InfoViewCallback infoViewCallback) {
        infoViewCallbackWeakReference = new WeakReference<>(infoViewCallback);
    }

    /**
     * With a background image, the banner's colour layer becomes a translucent dark veil
     * ({@code R.color.info_view_veil}) so that the image shows through under the white text;
     * without one the banner keeps its plain colour.
     */
    public void fillViewWithData(InfoViewAdapter infoViewAdapter) {
        BannerWidgetAdapter bannerWidgetAdapter = new BannerWidgetAdapter();
        bannerWidgetAdapter.text = infoViewAdapter.description;
        bannerWidgetAdapter.buttonTitle = infoViewAdapter.buttonTitle;
        bannerWidgetAdapter.backgroundURL = infoViewAdapter.backgroundURL;

        if (!Utils.isEmptyString(infoViewAdapter.backgroundURL)) {
            bannerWidgetAdapter.backgroundColor = String.format("#%08X", ContextCompat.getColor(getContext(), R.color.info_view_veil));
        }

        fillViewWithData(bannerWidgetAdapter);
    }

    public static class InfoViewAdapter {
        public String description;
        public String buttonTitle;
        public String backgroundURL;
    }
}
