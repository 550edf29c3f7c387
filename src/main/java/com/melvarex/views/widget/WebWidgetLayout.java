package com.melvarex.views.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.melvarex.myguitarmag.R;

import java.lang.ref.WeakReference;

/**
 * A web view sharing its frame with an {@link OfflineView}; {@link #showWebView()} and
 * {@link #showOfflineMessage()} keep one of the two visible, and a failed host lookup switches to
 * the offline message by itself. It finds its children in onFinishInflate (ids {@code web_view}
 * and {@code offline_view}).
 * <p>
 * The {@link WebViewDelegate} decides which links the page may follow itself (for example
 * "mozzo://" action links are handled by the app) and hears of every page start.
 */
public class WebWidgetLayout extends FrameLayout {

    public interface WebViewDelegate {
        /**
         * @return true when the app handled the URL, so that the web view does not load it
         */
        boolean urlLoadingHandled(String url);

        void onPageStarted(String url);
    }

    private WebView webView;
    private OfflineView offlineView;

    /**
     * Held weakly, so the owner must keep its own reference. Without a delegate every link loads
     * in the web view.
     */
    private WeakReference<WebViewDelegate> webViewDelegateWeakReference;

    public WebWidgetLayout(Context context) {
        super(context);
    }

    public WebWidgetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebWidgetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        offlineView = findViewById(R.id.offline_view);
        webView = findViewById(R.id.web_view);
        // As SupportView: the page lays out at its own width, then zooms out to fit.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(webViewClient);

        webViewDelegateWeakReference = new WeakReference<>(null);
    }

    public void setWebViewDelegate(WebViewDelegate webViewDelegate) {
        webViewDelegateWeakReference = new WeakReference<>(webViewDelegate);
    }

    public void showWebView() {
        webView.setVisibility(View.VISIBLE);
        offlineView.setVisibility(View.GONE);
    }

    public void showOfflineMessage() {
        webView.setVisibility(View.GONE);
        offlineView.setVisibility(View.VISIBLE);
    }

    public void loadURL(String url) {
        webView.loadUrl(url);
    }

    /**
     * Shows an HTML text. It has no base URL, so its relative links do not resolve.
     */
    public void loadData(String html) {
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    /**
     * @return the URL of the page shown, or null before the first load
     */
    public String getCurrentUrl() {
        return webView.getUrl();
    }

    public boolean webViewCanGoBack() {
        return webView.canGoBack();
    }

    public void webViewGoBack() {
        webView.goBack();
    }

    public void resumeWebPage() {
        webView.onResume();
    }

    public void pauseWebPage() {
        webView.onPause();
    }

    /**
     * Releases the web view; the layout must not be used afterwards.
     */
    public void destroyWebPage() {
        webView.stopLoading();
        removeView(webView);
        webView.destroy();
    }

    private final WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            WebViewDelegate webViewDelegate = webViewDelegateWeakReference.get();
            return webViewDelegate != null && webViewDelegate.urlLoadingHandled(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            WebViewDelegate webViewDelegate = webViewDelegateWeakReference.get();
            if (webViewDelegate != null) {
                webViewDelegate.onPageStarted(url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // As SupportView: only a failed host lookup counts as offline.
            if (errorCode == ERROR_HOST_LOOKUP) {
                showOfflineMessage();
            }
        }
    };
}
