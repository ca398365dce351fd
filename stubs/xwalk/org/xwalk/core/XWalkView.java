/*
 * Stand-in for the embedded web engine's view: a FrameLayout holding an android.webkit.WebView,
 * which does the work. The WebView's callbacks are handed on to the resource and UI clients.
 */
package org.xwalk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * Crosswalk renders with its own bundled Chromium runtime, but this class hands every call to the
 * platform android.webkit.WebView, so tests see that WebView's behaviour rather than the engine's.
 */
public class XWalkView extends FrameLayout {
    private final WebView webView;
    private XWalkResourceClient resourceClient = new XWalkResourceClient(this);
    private XWalkUIClient uiClient = new XWalkUIClient(this);

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(XWalkPreferences.getValue("enable-javascript"));
        WebView.setWebContentsDebuggingEnabled(XWalkPreferences.getValue("remote-debugging"));
        webView.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                resourceClient.onLoadStarted(XWalkView.this, url);
            }

            @Override public void onPageFinished(WebView view, String url) {
                resourceClient.onLoadFinished(XWalkView.this, url);
            }

            @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                resourceClient.onReceivedLoadError(XWalkView.this, errorCode, description, failingUrl);
            }

            @Override public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return resourceClient.shouldInterceptLoadRequest(XWalkView.this, url);
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return uiClient.shouldOverrideUrlLoading(XWalkView.this, url);
            }
        });
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setResourceClient(XWalkResourceClient client) { resourceClient = client; }

    public void setUIClient(XWalkUIClient client) { uiClient = client; }

    /** The app passes no content, only a URL to load. */
    public void load(String url, String content) { webView.loadUrl(url); }

    public void addJavascriptInterface(Object object, String name) { webView.addJavascriptInterface(object, name); }

    public void clearCache(boolean includeDiskFiles) { webView.clearCache(includeDiskFiles); }

    public void stopLoading() { webView.stopLoading(); }

    public String getTitle() { return webView.getTitle(); }

    public String getUserAgentString() { return webView.getSettings().getUserAgentString(); }

    public void onShow() { webView.onResume(); }

    public void onHide() { webView.onPause(); }

    public void onDestroy() { webView.destroy(); }
}
