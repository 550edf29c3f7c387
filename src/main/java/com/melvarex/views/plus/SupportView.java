/*
 * Lays out a support page as a centred title, a centred contact button beneath it and, filling the
 * remaining height, a WebView that shares its frame with an offline message. onFinishInflate looks
 * up the four children and wires the button and the WebView clients, so it must run before any
 * other method. Contact taps are forwarded through a weakly held callback. A host lookup failure
 * while loading swaps the WebView for the offline view, and showWebView and showOfflineMessage
 * toggle the two directly. onMeasure sizes the WebView from the space the text rows need, and
 * onLayout places those rows so the WebView's top lands exactly where that space ends.
 */
package com.melvarex.views.plus;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.melvarex.myguitarmag.R;
import com.melvarex.views.widget.OfflineView;

import java.lang.ref.WeakReference;

public class SupportView extends ViewGroup {

    public interface SupportViewCallback {
        void onContactButtonClicked();
    }

    private TextView titleTextView;
    private TextView contactButtonTextView;
    private OfflineView offlineView;
    private WebView webView;

    /**
     * Held weakly so the view does not keep the callback owner alive; it starts as an empty
     * reference, so taps before setSupportViewCallback are ignored.
     */
    private WeakReference<SupportViewCallback> supportViewCallbackWeakReference;

    public SupportView(Context context) {
        super(context);
    }

    public SupportView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SupportView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleTextView = findViewById(R.id.page_title_text_view);
        contactButtonTextView = findViewById(R.id.contact_button);
        // The listener fields are initialized during construction, so they are already set when
        // inflation finishes.
        contactButtonTextView.setOnClickListener(onClickListener);
        offlineView = findViewById(R.id.offline_view);
        webView = findViewById(R.id.web_view);
        // Overview mode together with a wide viewport makes pages render zoomed out to fit the
        // WebView's width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(webViewClient);

        supportViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void showWebView() {
        webView.setVisibility(View.VISIBLE);
        offlineView.setVisibility(View.GONE);
    }

    public void showOfflineMessage() {
        webView.setVisibility(View.GONE);
        offlineView.setVisibility(View.VISIBLE);
    }

    public void setSupportViewCallback(SupportViewCallback supportViewCallback) {
        this.supportViewCallbackWeakReference = new WeakReference<>(supportViewCallback);
    }

    public void loadURL(String url) {
        webView.loadUrl(url);
    }

    /**
     * The reference is checked before use because the callback owner may have been collected.
     */
    private final View.OnClickListener onClickListener = v -> {
        if (supportViewCallbackWeakReference.get() != null) {
            supportViewCallbackWeakReference.get().onContactButtonClicked();
        }
    };

    private final WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only host lookup failures switch to the offline message; other errors leave the
            // WebView showing. Nothing here switches back, so callers must call showWebView
            // themselves after a later load.
            if (errorCode == ERROR_HOST_LOOKUP) {
                showOfflineMessage();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int compositeViewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int compositeViewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // The title and the button are measured at their natural size, unconstrained in both
        // directions.
        titleTextView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        contactButtonTextView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        // Each text row is counted twice to cover the gaps onLayout leaves: one title height above
        // the title, and half a button height above and below the button. For a 50 px title and a
        // 40 px button this gives 180 px, so a 1000 px tall view gives the WebView 820 px.
        int textViewsHeight =
                + titleTextView.getMeasuredHeight() * 2
                + contactButtonTextView.getMeasuredHeight() * 2;

        webView.measure(
                MeasureSpec.makeMeasureSpec(compositeViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(compositeViewHeight - textViewsHeight, MeasureSpec.EXACTLY)
        );

        // The offline view takes the WebView's exact size because both occupy the same frame.
        offlineView.measure(
                MeasureSpec.makeMeasureSpec(compositeViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(webView.getMeasuredHeight(), MeasureSpec.EXACTLY)
        );

        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(compositeViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(compositeViewHeight, MeasureSpec.EXACTLY)
        );
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int compositeViewWidth = r - l;

        int titleTextViewX = (compositeViewWidth - titleTextView.getMeasuredWidth()) / 2;
        // Starting one title height down leaves that much blank space above the title.
        int titleTextViewY = 0 + titleTextView.getMeasuredHeight();
        int titleTextViewR = titleTextViewX + titleTextView.getMeasuredWidth();
        int titleTextViewB = titleTextViewY + titleTextView.getMeasuredHeight();
        titleTextView.layout(titleTextViewX, titleTextViewY, titleTextViewR, titleTextViewB);

        int contactButtonTextViewX = (compositeViewWidth - contactButtonTextView.getMeasuredWidth()) / 2;
        int contactButtonTextViewY = titleTextView.getBottom() + contactButtonTextView.getMeasuredHeight() / 2;
        int contactButtonTextViewR = contactButtonTextViewX + contactButtonTextView.getMeasuredWidth();
        int contactButtonTextViewB = contactButtonTextViewY + contactButtonTextView.getMeasuredHeight();
        contactButtonTextView.layout(contactButtonTextViewX, contactButtonTextViewY, contactButtonTextViewR, contactButtonTextViewB);

        int webViewX = 0;
        // With the example heights, the title spans 50 to 100, the button 120 to 160, and the
        // WebView starts at 180, matching the height reserved in onMeasure.
        int webViewY = contactButtonTextView.getBottom() + contactButtonTextView.getMeasuredHeight() / 2;
        int webViewR = webViewX + webView.getMeasuredWidth();
        int webViewB = webViewY + webView.getMeasuredHeight();
        webView.layout(webViewX, webViewY, webViewR, webViewB);

        // Stacked on the same rectangle as the WebView; visibility decides which of the two shows.
        offlineView.layout(webViewX, webViewY, webViewR, webViewB);
    }
}
