/*
 * Sets up a WebView's settings for the kit's web pages in one call.
 */
package com.calnotix.callkit.util;

import android.annotation.SuppressLint;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewUtils {
    /**
     * Scripts and DOM storage on, pages fitted to the width; zoom controls only when zoomable.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void configWebView(WebView webView, boolean zoomable) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Wide viewport together with overview mode makes a page laid out for a wider screen start
        // zoomed out to the view's width.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(zoomable);
        settings.setBuiltInZoomControls(zoomable);
        // The on-screen zoom buttons stay hidden; pinch zoom still works when zoomable is true.
        settings.setDisplayZoomControls(false);
    }
}
