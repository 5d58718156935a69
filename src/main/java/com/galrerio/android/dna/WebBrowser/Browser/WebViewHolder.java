/*
 * Process-wide holder for one WebView, reached through a lazily created singleton. It holds only a
 * weak reference, so getWebView returns null when nothing was set or the view has been
 * garbage-collected.
 */
package com.galrerio.android.dna.WebBrowser.Browser;

import android.webkit.WebView;

import java.lang.ref.WeakReference;

public class WebViewHolder {

    private static WebViewHolder instance;

    private WeakReference<WebView> webView;

    private WebViewHolder() {

    }

    public static WebViewHolder getInstance() {
        if (instance == null) {
            instance = new WebViewHolder();
        }
        return instance;
    }

    public WebView getWebView() {
        return webView != null ? webView.get() : null;
    }

    public void setWebView(WebView webView) {
        this.webView = new WeakReference<>(webView);
    }

}
