/*
 * Stand-in for the embedded web engine's cookie store. The engine stand-in's view is an
 * android.webkit.WebView, so its cookies live in android.webkit.CookieManager.
 */
package org.xwalk.core;

import android.webkit.CookieManager;

public class XWalkCookieManager {
    public void removeAllCookie() { CookieManager.getInstance().removeAllCookie(); }
}
