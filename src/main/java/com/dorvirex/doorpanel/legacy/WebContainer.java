package com.dorvirex.doorpanel.legacy;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;

import org.xwalk.core.XWalkCookieManager;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

/**
 * Wrapper around XWalkView.
 * Sets up the resource client, UI client, JavaScript interface and lifecycle hooks.
 */
public class WebContainer extends FrameLayout {

    /** Optional callbacks that the owning activity may register. */
    public interface Client {
        /**
         * Called after each page finishes loading, except for URLs that start with the local LED
         * prefix.
         */
        void onPageFinished();

        /**
         * Called for URLs whose scheme the engine does not load itself; the return value is
         * ignored and navigation is cancelled either way.
         */
        boolean onOpenExternal(String url);

        /**
         * Called before the engine's default error handling, and never for LED status URLs.
         */
        void onReceivedError(String description, String failingUrl);
    }

    private static final String LOG = "MORBITDIAG";

    /**
     * Created once in init and added as the only child view; every public method checks it for
     * null before use.
     */
    private XWalkView xw;
    /**
     * May be null; each callback site checks it before calling.
     */
    private Client client;
    /**
     * Used to construct the XWalkView and to post LED updates, which only reach it when it is a
     * MainActivity.
     */
    private Activity host; // activity that owns this view

    /* Constructors ───────────────────────────────── */

    public WebContainer(Context context) {
        super(context);
        // Throws IllegalStateException when the context does not unwrap to an Activity, so the
        // view is never half-built.
        init();
    }

    public WebContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /* Public API ─────────────────────────────────── */

    public void setClient(Client client) {
        // Replaces any earlier client; passing null turns the callbacks off.
        this.client = client;
    }

    /** Expose the JavaScript bridge (needed by activities that talk to the web UI). */
    public void addJavascriptInterface(Object bridge, String name) {
        Log.i(LOG, "addJavascriptInterface called: name=" + name + ", xw=" + (xw != null ? "exists" : "null"));
        if (xw != null) {
            try {
                xw.addJavascriptInterface(bridge, name);
                Log.i(LOG, "addJavascriptInterface SUCCESS: " + name + " registered");
            } catch (Throwable t) {
                // Any Throwable is logged here rather than passed to the caller.
                Log.e(LOG, "addJavascriptInterface FAILED: " + t.getMessage(), t);
            }
        } else {
            Log.w(LOG, "addJavascriptInterface SKIPPED - xw is null");
        }
    }

    /** Execute arbitrary JS through a javascript: URI. */
    public void evaluateJs(String js) {
        if (xw == null) return;
        try {
            // The script is appended unchanged, so evaluateJs("a()") loads "javascript:a()" and
            // runs in the currently loaded page.
            xw.load("javascript:" + js, null);
        } catch (Throwable t) {
            Log.e(LOG, "evaluateJs failed: " + t);
        }
    }

    public void loadUrl(String url) {
        if (xw != null) {
            Log.i(LOG, "Loading URL: " + url);
            xw.load(url, null);
        }
    }

    public void clearCache() {
        if (xw != null) {
            Log.i(LOG, "Clearing XWalkView cache");
            // Passing true clears the disk cache files as well as the in-memory cache.
            xw.clearCache(true);
        }
    }

    /** Clear all data including cache, cookies, and storage */
    public void clearAllDataAndReload() {
        // Does nothing at all when no view exists.
        if (xw != null) {
            Log.i(LOG, "Clearing all XWalkView data (cache, cookies, storage)");
            
            // Stop any ongoing loading
            xw.stopLoading();
            
            // Clear cache
            xw.clearCache(true);
            
            // Clear cookies
            try {
                // A failure here is only logged, so the storage step below still runs.
                new XWalkCookieManager().removeAllCookie();
                Log.i(LOG, "Cookies cleared");
            } catch (Throwable t) {
                Log.w(LOG, "Could not clear cookies: " + t.getMessage());
            }
            
            // Clear localStorage and sessionStorage
            xw.load("javascript:try{localStorage.clear();sessionStorage.clear();}catch(e){}", null);
            // The script clears storage only for the origin of the page loaded at that moment, and
            // any script error is swallowed inside the page.
            Log.i(LOG, "Storage clear attempted");
            
        }
    }

    /** Return the page title, or null if unavailable. */
    public String getTitle() {
        if (xw == null) return null;
        try {
            return xw.getTitle();
        } catch (Throwable ignore) {
            // Any engine exception is reported as a missing title.
            return null;
        }
    }

    /* Lifecycle hooks that the activity forwards ──── */

    /** Equivalent to WebView.onResume() */
    public void onResume() {
        // Exceptions are swallowed so lifecycle forwarding can never throw into the activity.
        try {
            if (xw != null)
                xw.onShow();
        } catch (Throwable ignore) {
        }
    }

    /** Equivalent to WebView.onPause() */
    public void onPause() {
        try {
            if (xw != null)
                xw.onHide();
        } catch (Throwable ignore) {
        }
    }

    /** Equivalent to WebView.destroy() */
    public void onDestroy() {
        // After this the view is not recreated; later calls still reach the destroyed instance.
        try {
            if (xw != null)
                xw.onDestroy();
        } catch (Throwable ignore) {
        }
    }

    /* Internal set-up ─────────────────────────────── */

    private void init() {
        // Ensure the Crosswalk view and container always have black backgrounds
        setBackgroundColor(Color.BLACK);

        // Walks through wrapper contexts, so a themed wrapper around an Activity still works.
        host = unwrapActivity(getContext());
        if (host == null)
            throw new IllegalStateException("WebContainer requires an Activity context");

        // Disable remote debugging and enable JavaScript
        try {
            // These are process-wide preferences, so they are set before the view is created; a
            // failure is only logged.
            XWalkPreferences.setValue("remote-debugging", false);
            XWalkPreferences.setValue("enable-javascript", true);
        } catch (Throwable t) {
            Log.w(LOG, "XWalkPreferences warning: " + t.getMessage());
        }

        xw = new XWalkView(host, (AttributeSet) null);
        xw.setBackgroundColor(Color.BLACK);
        // Records the engine's default user agent string for other code to read.
        LegacyWebInfo.setUA(xw.getUserAgentString());
        
        // Clear caches to ensure fresh content loads
        xw.clearCache(true);

        /* Resource client ──────────────────────── */
        xw.setResourceClient(new XWalkResourceClient(xw) {
            @Override
            public void onLoadStarted(XWalkView view, String url) {
                Log.i(LOG, "Page load started: " + url);
                super.onLoadStarted(view, url);
            }
            
            @Override
            public void onLoadFinished(XWalkView view, String url) {
                // LED status URLs are answered by the interceptor, so reporting them would fire
                // onPageFinished for every status ping.
                Log.i(LOG, "Page finished loading: " + url);
                // Skip onPageFinished for expected LED status URLs
                if (url != null && url.startsWith("http://127.0.0.1:5555/led")) {
                    Log.i(LOG, "Skipping onPageFinished for LED status URL");
                    return;
                }
                // The engine's default handling runs before the client is told.
                super.onLoadFinished(view, url);
                if (client != null)
                    client.onPageFinished();
            }

            @Override
            public void onReceivedLoadError(XWalkView view,
                    int errorCode,
                    String description,
                    String failingUrl) {
                // Ignore errors for LED status URLs - they're expected and intercepted
                if (failingUrl != null && failingUrl.startsWith("http://127.0.0.1:5555/led")) {
                    Log.i(LOG, "Ignoring expected error for LED status URL: " + failingUrl);
                    return;
                }
                Log.e(LOG, "Load error: " + description + " (" + failingUrl + ")");
                if (client != null)
                    client.onReceivedError(description, failingUrl);
                super.onReceivedLoadError(view, errorCode, description, failingUrl);
            }

            @Override
            public WebResourceResponse shouldInterceptLoadRequest(XWalkView view, String url) {
                // Accept LED status requests to http://127.0.0.1:5555/led?status= and local /status?value=
                try {
                    // A null URL goes straight to the default handling.
                    if (url == null) return super.shouldInterceptLoadRequest(view, url);
                    if (url.startsWith("http://127.0.0.1:5555/led")) {
                        Uri uri = Uri.parse(url);
                        String status = uri.getQueryParameter("status");
                        if (status == null) status = "";
                        final String s = status;
                        Log.i(LOG, "LED STATUS via fetch intercept: '" + s + "'");
                        // Other host activities get no LED update, but the request is still
                        // answered with "OK".
                        if (host instanceof MainActivity) {
                            // Posted so the update runs on the UI thread whichever thread delivers
                            // the request; its exceptions are logged there.
                            host.runOnUiThread(() -> {
                                try {
                                    ((MainActivity) host).applyStatusToLEDs(s);
                                } catch (Throwable t) {
                                    Log.e(LOG, "applyStatusToLEDs failed", t);
                                }
                            });
                        }
                        // The page sees a successful plain-text "OK" and no network request is
                        // made.
                        return new WebResourceResponse("text/plain", "UTF-8",
                                new ByteArrayInputStream("OK".getBytes()));
                    }

                    Uri uri = Uri.parse(url);
                    boolean isLedEndpoint = "http".equalsIgnoreCase(uri.getScheme()) &&
                            ("127.0.0.1".equals(uri.getHost()) || "localhost".equalsIgnoreCase(uri.getHost())) &&
                            "/status".equals(uri.getPath());

                    if (isLedEndpoint) {
                        String value = uri.getQueryParameter("value");
                        if (value == null)
                            value = "";
                        final String statusValue = value;
                        Log.i(LOG, "LED STATUS via intercepted URL: '" + statusValue + "'");

                        if (host instanceof MainActivity) {
                            host.runOnUiThread(() -> {
                                try {
                                    ((MainActivity) host).applyStatusToLEDs(statusValue);
                                } catch (Throwable t) {
                                    Log.e(LOG, "applyStatusToLEDs failed", t);
                                }
                            });
                        }

                        // Return a dummy response so the page sees a successful request
                        return new WebResourceResponse("text/plain", "UTF-8", 
                            new ByteArrayInputStream("OK".getBytes()));
                    }
                } catch (Throwable t) {
                    // Parse or dispatch errors fall through to the default handling instead of
                    // failing the request.
                    Log.w(LOG, "shouldInterceptLoadRequest exception: " + t);
                }
                return super.shouldInterceptLoadRequest(view, url);
            }
        });

        /* UI client (external URLs) ── */
        xw.setUIClient(new XWalkUIClient(xw) {
            public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
                // Returning false lets the engine handle the null URL itself.
                if (url == null)
                    return false;
                Log.i(LOG, "shouldOverrideUrlLoading: " + url);

                // Intercept our custom dorvirex:// scheme to avoid non-fatal resource errors
                if (url.startsWith("dorvirex://led?status=")) {
                    try {
                        Uri uri = Uri.parse(url);
                        String status = uri.getQueryParameter("status");
                        // A null status skips the update, but the URL is still consumed.
                        if (status != null) {
                            Log.i(LOG, "LED STATUS via dorvirex:// scheme: '" + status + "'");
                            if (host instanceof MainActivity) {
                                host.runOnUiThread(() -> {
                                    try {
                                        ((MainActivity) host).applyStatusToLEDs(status);
                                    } catch (Throwable t) {
                                        Log.e(LOG, "applyStatusToLEDs failed", t);
                                    }
                                });
                            }
                        }
                    } catch (Throwable t) {
                        Log.w(LOG, "dorvirex:// scheme handler error: " + t);
                    }
                    // Always consumed, so the engine never tries to load a dorvirex URL.
                    return true;
                }

                String lower = url.toLowerCase();
                if (lower.startsWith("http://") || lower.startsWith("https://")
                        || lower.startsWith("data:")
                        || lower.startsWith("about:"))
                    return false; // let engine handle in-page navigation

                // External scheme (tel:, mailto:, …)
                if (client != null) {
                    try {
                        // Exceptions from the client are swallowed so the URL is still consumed
                        // below.
                        client.onOpenExternal(url);
                    } catch (Throwable ignore) {
                    }
                }
                // Returning true cancels engine navigation for every remaining scheme, even when
                // no client is set.
                return true;
            }
        

        });

        // Add Crosswalk view
        addView(xw, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        Log.i(LOG, "Initialising Crosswalk WebContainer…");
    }

    private Activity unwrapActivity(Context context) {
        Context c = context;
        // Stops at the first Activity, at a context that is not a wrapper, or at a null base
        // context.
        while (c != null && !(c instanceof Activity) && c instanceof ContextWrapper) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        // An application context or an unwrapped non-Activity context yields null, which init
        // turns into an exception.
        return (c instanceof Activity) ? (Activity) c : null;
    }
}
