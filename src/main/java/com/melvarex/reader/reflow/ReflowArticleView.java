package com.melvarex.reader.reflow;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.melvarex.myguitarmag.R;

import java.lang.ref.WeakReference;

/**
 * Root view of one reflow article page (reflow_article_layout): a WebView showing the article's
 * HTML, whose media are local files. Every link the reader taps is handed to the callback instead
 * of being opened in the WebView.
 */
public class ReflowArticleView extends FrameLayout {

    /**
     * Base URL of the loaded HTML: a file origin, so the page may show the local media files that
     * its "file://" paths name.
     */
    private static final String LOCAL_BASE_URL = "file:///";
    private static final int DEFAULT_TEXT_ZOOM_PERCENT = 100;

    private WebView webView;
    private WeakReference<ReflowArticleViewCallback> reflowArticleViewCallbackWeakReference;

    public ReflowArticleView(Context context) {
        super(context);
    }

    public ReflowArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReflowArticleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        reflowArticleViewCallbackWeakReference = new WeakReference<>(null);

        webView = findViewById(R.id.web_view);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                ReflowArticleViewCallback callback = reflowArticleViewCallbackWeakReference.get();
                if (callback != null) {
                    callback.onUrlClicked(url);
                }
                return true;
            }
        });
    }

    /**
     * The callback is held weakly; link taps are dropped while none is set.
     */
    public void setReflowArticleViewCallback(ReflowArticleViewCallback reflowArticleViewCallback) {
        this.reflowArticleViewCallbackWeakReference = new WeakReference<>(reflowArticleViewCallback);
    }

    /**
     * Shows the article HTML; an empty string leaves a blank page.
     */
    public void loadDataToWebView(String html) {
        webView.loadDataWithBaseURL(LOCAL_BASE_URL, html, "text/html", "UTF-8", null);
    }

    /**
     * Scales the article text: 1.0 is the normal size, 2.0 twice as large.
     */
    public void setZoomFactor(float zoomFactor) {
        webView.getSettings().setTextZoom(Math.round(DEFAULT_TEXT_ZOOM_PERCENT * zoomFactor));
    }

    public interface ReflowArticleViewCallback {
        /**
         * A link of the article was tapped.
         */
        void onUrlClicked(String url);
    }
}
