package com.evtavio.androidaudiomobplugin.util;

import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Keeps the current ad's WebView and the two overlay layouts over it, for the measurement session.
 * Each call replaces the last ad's views.
 */
public class AdSessionFactory {
    private static WebView currentWebView;
    private static FrameLayout currentTopRightLayout;
    private static LinearLayout currentTopLeftLayout;

    /**
     * The fields are static, so only one ad is held. A second call drops the first ad's views, and
     * the views stay referenced until then.
     */
    public static void setCurrentWebView(WebView webView, FrameLayout topRightLayout, LinearLayout topLeftLayout) {
        currentWebView = webView;
        currentTopRightLayout = topRightLayout;
        currentTopLeftLayout = topLeftLayout;
    }
}
