/*
 * Drives a WebWidgetLayout: it picks what to load, handles special links and passes lifecycle
 * calls through to the layout. Inline HTML wins over the URL. File URLs load without a network
 * check. Other URLs load only when the network is reachable, and otherwise an offline message is
 * shown. Only the URL is kept across state save and restore.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.webkit.URLUtil;

import com.melvarex.actions.UIActionManager;
import com.melvarex.actions.UIActionParser;
import com.melvarex.myguitarmag.GenericMagDataHolder;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.WebWidgetLayout;

public class WebWidgetController extends ContextWrapper {

    private final WebWidgetLayout webWidgetLayout;

    private String url;

    /**
     * Inline HTML set through setHtmlData. When it is not empty, loadWebView uses it instead of
     * url.
     */
    private String htmlData;

    private final WebWidgetLayout.WebViewDelegate webViewDelegate = new WebWidgetLayout.WebViewDelegate() {

        @Override
        public boolean urlLoadingHandled(String url) {
            // A URL containing this marker is parsed into a UI action and run in the app.
            // Returning true tells the layout the load was handled; any other URL returns false.
            if (url.contains("mozzo://")) {
                UIActionManager.performUIAction(getBaseContext(), UIActionParser.parseUIAction(url));
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted(String url) {
        }
    };

    public WebWidgetController(Context context, WebWidgetLayout layout) {
        super(context);
        webWidgetLayout = layout;
        webWidgetLayout.setWebViewDelegate(webViewDelegate);
    }

    /**
     * Only the URL is restored, because htmlData is never saved. After recreation loadWebView
     * therefore falls back to the URL, unless setHtmlData is called again.
     */
    public void initFromBundle(Bundle bundle) {
        url = bundle.getString("url");
    }

    public void saveStateToBundle(Bundle outState) {
        outState.putString("url", url);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setHtmlData(String htmlData) {
        this.htmlData = htmlData;
    }

    /**
     * returns whether or not the event has been intercepted
     */
    public boolean isBackPressedEventIntercepted() {
        // Back presses first step back through the web view's history. The caller handles the back
        // press only when this returns false.
        if (webWidgetLayout.webViewCanGoBack()) {
            webWidgetLayout.webViewGoBack();
            return true;
        }
        return false;
    }

    public void loadWebView() {
        if (!Utils.isEmptyString(htmlData)) {
            webWidgetLayout.showWebView();
            webWidgetLayout.loadData(htmlData);
        } else if (URLUtil.isFileUrl(url)) {
            webWidgetLayout.showWebView();
            webWidgetLayout.loadURL(url);
        } else {
            // The network check is made only for URLs that are not file URLs.
            if (Utils.isNetworkReachable(GenericMagDataHolder.getSharedInstance())) {
                    webWidgetLayout.showWebView();
                    webWidgetLayout.loadURL(url);
            } else {
                webWidgetLayout.showOfflineMessage();
            }
        }
    }

    public String getCurrentUrl() {
        return webWidgetLayout.getCurrentUrl();
    }

    public void resumeWebPage() {
        webWidgetLayout.resumeWebPage();
    }

    public void pauseWebPage() {
        webWidgetLayout.pauseWebPage();
    }

    public void destroyWebPage() {
        webWidgetLayout.destroyWebPage();
    }
}
