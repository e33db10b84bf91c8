/*
 * Passes the WebView's page-finished callback on to the listener given at construction.
 */
package com.velritor.mpv.tasks.vaultreport;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Tells the report screen when the report page has finished loading.
 */
public class ReportWebViewClient extends WebViewClient {

    private ReportWebViewInterface mListener;

    public ReportWebViewClient(ReportWebViewInterface listener) {
        mListener = listener;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Runs after the default handling, once for each finished load, so the listener is told
        // again on every reload; the listener must be non-null.
        mListener.ReportLoaded();
    }

    public interface ReportWebViewInterface {
        void ReportLoaded();
    }
}
