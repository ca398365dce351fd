/*
 * Stand-in for the embedded web engine's UI client. XWalkView asks it about each navigation that
 * the page starts; answering true keeps the WebView from following it.
 */
package org.xwalk.core;

public class XWalkUIClient {
    public XWalkUIClient(XWalkView view) {}

    public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
        return false;
    }
}
