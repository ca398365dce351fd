/*
 * Stand-in for the embedded web engine's resource client. XWalkView calls it from its WebView's
 * page start, page finish, load error and request interception; these defaults do nothing and
 * intercept nothing.
 */
package org.xwalk.core;

import android.webkit.WebResourceResponse;

public class XWalkResourceClient {
    public XWalkResourceClient(XWalkView view) {}

    public void onLoadStarted(XWalkView view, String url) {}

    public void onLoadFinished(XWalkView view, String url) {}

    public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {}

    public WebResourceResponse shouldInterceptLoadRequest(XWalkView view, String url) {
        return null;
    }
}
