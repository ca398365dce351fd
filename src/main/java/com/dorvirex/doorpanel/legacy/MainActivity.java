/*
 * Runs a full-screen page for a room display. It takes a device ID from preferences or a dialog,
 * waits for connectivity, and loads the panel URL built from the sanitized ID into WebContainer.
 * After each finished page load it injects scripts that watch the page's sleep and meetings
 * containers and report status changes, while the native side turns status strings from the
 * JavaScript bridge or the custom status URL scheme into LED commands sent through SICPClient on
 * matching brands. A two-finger hold anywhere counts down three seconds on mainHandler and opens
 * SettingsActivity; onResume rereads the saved ID and LED toggle, and onDestroy empties
 * mainHandler before destroying the container.
 */
package com.dorvirex.doorpanel.legacy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Legacy MainActivity for door panel devices.
 *
 * This launcher:
 * - Prompts for a device ID, saves it, and opens the panel page.
 * - Forwards Room Status via:
 *   1) window.AndroidBridge.sendRoomStatus(...) / window.AndroidBridge.ledUpdate(...)
 *   2) dorvirex://status?value=...
 * - Sets LED colors ONLY for Philips panels based on the Room Status page logic.
 * - Periodically collects memory for long-term stability (every hour).
 * - Updates device ID from Settings without restart (reloads with cleared data when ID changes).
 * - Multi-touch gesture: 2-finger hold (3 seconds) → Settings activity (device ID configuration)
 * - Detects network availability on startup and waits until connected before loading.
 * - Error overlay displays with Retry and Settings buttons visible.
 */
public class MainActivity extends Activity {

    /**
     * Log tag shared by every log call here, including the static JSBridge methods.
     */
    private static final String LOG = "MORBITDIAG";

    // Endpoints
    private static final String BASE_URL   = "https://panels.example/Panel?id=";
    /**
     * Preference key for the saved device ID; written by promptForId and read by onCreate,
     * onResume and retry.
     */
    private static final String KEY_ID     = "doorpanel_id";
    /**
     * Name of the private SharedPreferences file opened by prefs().
     */
    private static final String PREFS      = "legacy_prefs";
    /**
     * Preference key for the LED on/off toggle; a missing value reads as true.
     */
    private static final String KEY_LED_ON   = "led_status_onoff";

    // UI
    private WebContainer webContainer;
    /**
     * Made visible by showErrorOverlay when the container reports a load error, and hidden by
     * hideErrorOverlay at the start of each load.
     */
    private View errorOverlay;
    /**
     * Covers the screen while waitForNetworkThenLoad polls for connectivity.
     */
    private View networkWaitOverlay;
    /**
     * Countdown label for the two-finger hold; hidden on cancel, on resume and when the error
     * overlay appears.
     */
    private TextView holdHint;
    /**
     * Retry reloads the stored ID, or reopens the ID dialog when none is stored.
     */
    private Button btnRetry;
    /**
     * Opens the device's system Settings screen, not SettingsActivity.
     */
    private Button btnSettings;

    // Guards
    private final Handler mainHandler = new Handler();

    // Gesture / state
    private static final long HOLD_MS = 3000L;
    /**
     * True from the moment exactly two pointers are down until the hold is released, cancelled or
     * completes; while true, further pointer-down events cannot start a second countdown.
     */
    private boolean holdArmed = false;

    /**
     * Decided once in onCreate from Build.BRAND and Build.MANUFACTURER; when false,
     * applyStatusToLEDs returns before sending any command.
     */
    private boolean isPhilips = false;
    /**
     * Reloaded from KEY_LED_ON in onCreate and on every onResume; when false every status sends
     * the OFF command instead of a colour.
     */
    private boolean ledOn = true;               // default ON
    /**
     * Last normalized status from applyStatusToLEDs, recorded even when no command is sent.
     */
    private String lastLedState = "";
    /**
     * Compared with the stored ID in onResume; a mismatch triggers a reload with cleared data.
     */
    private String lastLoadedId = null;         // Track last loaded ID to detect changes
    /**
     * Set to the current clock time by loadFromId and by the bridge's hb call.
     */
    private long lastHeartbeat = 0L;
    /**
     * Set by showErrorOverlay and by the bridge's resErr and jsErr; cleared at the start of every
     * load and on every finished page.
     */
    private boolean sawAnyJsOrResourceError = false;
    /**
     * Held so hideNetworkWaitOverlay can remove a pending connectivity poll.
     */
    private Runnable networkCheckRunnable = null;
    private static final long NETWORK_CHECK_INTERVAL_MS = 1500L;  // Check network every 1.5 seconds

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake and hides the status bar while this activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        // Brand detect (only Philips panels)
        String brand  = Build.BRAND == null ? "" : Build.BRAND.toLowerCase();
        // Both values are lower-cased so any capitalisation matches; a null build field becomes an
        // empty string and simply fails the check.
        String mfr    = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        isPhilips = brand.contains("philips") || mfr.contains("philips");
        Log.i(LOG, "Device detect brand=" + Build.BRAND + " mfr=" + Build.MANUFACTURER
                + " model=" + Build.MODEL + " product=" + Build.PRODUCT + " -> isPhilips=" + isPhilips);

        // LED default from prefs
        ledOn = prefs().getBoolean(KEY_LED_ON, true);

        // Views
        webContainer = findViewById(R.id.webContainer);
        // The interface is registered before any loadUrl call, so pages loaded afterwards can
        // reach it as window.AndroidBridge.
        if (webContainer != null) {
            // Inject the JS bridge.
            webContainer.addJavascriptInterface(new JSBridge(this), "AndroidBridge");
        }

        errorOverlay = findViewById(R.id.errorOverlay);
        networkWaitOverlay = findViewById(R.id.networkWaitOverlay);
        holdHint     = findViewById(R.id.holdHint);
        btnRetry     = findViewById(R.id.btnRetry);
        btnSettings  = findViewById(R.id.btnSettings);

        Log.i(LOG, "UI elements - errorOverlay: " + (errorOverlay != null) + ", holdHint: " + (holdHint != null) + ", btnRetry: " + (btnRetry != null) + ", btnSettings: " + (btnSettings != null));

        // Buttons may be missing from the layout, so each listener is attached only when the view
        // was found.
        if (btnRetry != null) btnRetry.setOnClickListener(v -> retry());
        if (btnSettings != null) btnSettings.setOnClickListener(v -> openSystemSettings());

        // Client callbacks from WebContainer
        if (webContainer != null) {
            // These callbacks drive the rest of the flow: a finished page schedules script
            // injection, an error shows the overlay, and outbound URLs go through
            // handleSpecialSchemes.
            webContainer.setClient(new WebContainer.Client() {
                @Override public void onPageFinished() {
                    sawAnyJsOrResourceError = false; // reset error flag on non-error load
                    // Reattach the bridge and LED watcher. Wait 2 seconds for WebView to fully initialize.
                    Log.i(LOG, "onPageFinished - scheduling injection in 2000ms");
                    // Every finished page, reloads included, schedules a fresh injection;
                    // reattachBridgeAndLEDWatcher disconnects the previous run's observers first,
                    // so repeated loads do not stack watchers.
                    mainHandler.postDelayed(() -> reattachBridgeAndLEDWatcher(), 2000L);
                }

                @Override public void onReceivedError(String description, String failingUrl) {
                    Log.w(LOG, "onReceivedError url=" + failingUrl + " desc=" + description);
                    showErrorOverlay();
                }

                // The returned boolean tells the container whether the URL was consumed here.
                @Override public boolean onOpenExternal(String url) {
                    // Handle special schemes and external links
                    return handleSpecialSchemes(url);
                }
            });
        }

        // Apply immersive mode
        initImmersiveSticky();

        // Try to load ID from storage
        String savedId = prefs().getString(KEY_ID, null);
        // A missing or empty ID opens the dialog; otherwise loading waits for connectivity.
        if (TextUtils.isEmpty(savedId)) {
            promptForId();
        } else {
            // Recorded before loading so the onResume that follows onCreate sees no ID change and
            // does not start a second, cache-clearing load.
            lastLoadedId = savedId;
            // Wait for network before loading
            waitForNetworkThenLoad(savedId);
        }

        // Schedule memory collection every hour for stability
        scheduleMemoryCleanup();

        // Restore immersive mode after system UI changes
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
            new View.OnSystemUiVisibilityChangeListener() {
                // Any system bar change, such as bars revealed by an edge swipe, re-hides them 100
                // ms later.
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    Log.d(LOG, "System UI visibility changed - visibility=" + visibility);
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            initImmersiveSticky();
                        }
                    }, 100L);
                }
            });

        Log.i(LOG, "MainActivity onCreate complete - gesture detection active via dispatchTouchEvent");
    }

    /**
     * Runs after onCreate and whenever the activity returns to the front, for example from
     * SettingsActivity. It drops any hold in progress, rereads the ID and LED toggle, and either
     * reloads with cleared data or re-sends the current page status.
     */
    @Override protected void onResume() {
        super.onResume();
        Log.i(LOG, "onResume() - clearing countdown and restoring immersive");

        // Ensure countdown UI is hidden and timers cleared
        if (holdHint != null) holdHint.setVisibility(View.GONE);
        // Touches can end while another activity was in front, so the hold state is reset here
        // instead of waiting for an up event.
        holdArmed = false;
        countdownActive = false;

        initImmersiveSticky();
        
        // Check if ID changed from Settings and reload if necessary
        String currentId = prefs().getString(KEY_ID, null);
        // A null ID, as on first launch before the dialog is confirmed, never reloads; an
        // unchanged ID takes the refresh path below.
        if (currentId != null && !currentId.equals(lastLoadedId)) {
            Log.i(LOG, "onResume() - ID changed from '" + lastLoadedId + "' to '" + currentId + "' - reloading with cache clear");
            if (webContainer != null) webContainer.onResume();
            ledOn = prefs().getBoolean(KEY_LED_ON, true);
            // Example: loaded ID "roomA" and stored "roomB": data is cleared, roomB loads 300 ms
            // later, and loadFromId then records roomB as lastLoadedId.
            loadFromIdWithCacheClear(currentId);
        } else {
            if (webContainer != null) {
                webContainer.onResume();
                // Refresh LED read (in case Settings toggled it)
                ledOn = prefs().getBoolean(KEY_LED_ON, true);
                Log.i(LOG, "onResume() - LED status refreshed, ledOn=" + ledOn);

                // Re-apply LED state after WebView resume to ensure UI stays in sync
                mainHandler.postDelayed(() -> {
                    // Runs 500 ms after the container resumes; unlike the injected watcher this
                    // script keeps no last status, so it requests the LED endpoint even when the
                    // status has not changed.
                    if (webContainer != null) {
                        // Same precedence as the injected watcher: a rendered sleepContainer wins,
                        // otherwise the first matching meeting-room class on meetingsContainer;
                        // offsetParent is null for elements not rendered, such as those with
                        // display none, so hidden containers are skipped.
                        String checkSleepJs = "(function() {" +
                            "  var sleep = document.getElementById('sleepContainer');" +
                            "  if (sleep && sleep.offsetParent !== null) {" +
                            "    console.log('DORVIREX_DIAG: onResume LED refresh - status: sleeping');" +
                            "    fetch('http://127.0.0.1:5555/led?status=sleeping').catch(function(){});" +
                            "    return;" +
                            "  }" +
                            "  var c = document.getElementById('meetingsContainer');" +
                            "  if (c && c.offsetParent !== null) {" +
                            "    var raw = c.className || '';" +
                            "    var status = '';" +
                            "    if (raw.indexOf('meeting-room-available') >= 0) status = 'meeting-room-available';" +
                            "    else if (raw.indexOf('meeting-room-booked') >= 0) status = 'meeting-room-booked';" +
                            "    else if (raw.indexOf('meeting-room-in-meeting') >= 0) status = 'meeting-room-in-meeting';" +
                            "    else if (raw.indexOf('meeting-room-no-show') >= 0) status = 'meeting-room-no-show';" +
                            "    if (status) {" +
                            "      console.log('DORVIREX_DIAG: onResume LED refresh - status: ' + status);" +
                            "      fetch('http://127.0.0.1:5555/led?status=' + encodeURIComponent(status)).catch(function(){});" +
                            "    }" +
                            "  }" +
                            "})();";
                        webContainer.evaluateJs(checkSleepJs);
                    }
                }, 500L);
            }
        }
    }

    /**
     * Pauses the container while another activity is in front; timers already queued on
     * mainHandler keep running.
     */
    @Override protected void onPause() {
        super.onPause();
        if (webContainer != null) webContainer.onPause();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // These two calls reset the hint and overlay and remove their own runnables;
        // removeCallbacksAndMessages(null) then drops everything else queued, including the hourly
        // cleanup and delayed script injections, so none of them runs against the destroyed
        // container.
        cancelCountdown();
        hideNetworkWaitOverlay();
        // Ensure all handlers are removed to prevent memory leaks
        mainHandler.removeCallbacksAndMessages(null);
        if (webContainer != null) webContainer.onDestroy();
        Log.i(LOG, "onDestroy() - all handlers cleaned up");
    }

    // ---------------------------------------------------------------------
    // Gesture detection: 2-finger hold (3s) → Settings
    // ---------------------------------------------------------------------

    private int currentFingerCount = 0;
    private long gestureStartTime = 0;
    /**
     * The pending tick, kept so cancelCountdown can remove it from mainHandler.
     */
    private Runnable countdownRunnable = null;
    /**
     * Set true by startCountdown and false by cancelCountdown and onResume.
     */
    private boolean countdownActive = false;

    /**
     * Sees every touch before any view does, so the gesture works over the web content; the event
     * is always passed on to super, so the page still receives it.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int pointerCount = event.getPointerCount();

        Log.d(LOG, "dispatchTouchEvent: action=" + action + " pointerCount=" + pointerCount + " holdArmed=" + holdArmed);

        // A pointer-down event reports the count including the new finger: the second finger gives
        // 2 and arms the hold, a third gives 3 and does not re-arm.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            currentFingerCount = pointerCount;
            Log.i(LOG, "Touch DOWN: currentFingerCount=" + currentFingerCount);
            if (currentFingerCount == 2 && !holdArmed) {
                holdArmed = true;
                gestureStartTime = System.currentTimeMillis();
                Log.i(LOG, "2-finger hold STARTED - calling startCountdown()");
                startCountdown();
            }
        }
        else if (action == MotionEvent.ACTION_CANCEL) {
            // A cancelled gesture resets the count, countdown and armed flag together.
            currentFingerCount = 0;
            cancelCountdown();
            holdArmed = false;
        }
        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            // getPointerCount on an up event still includes the finger being lifted, hence the
            // minus one: lifting one of two fingers gives 1 and cancels, the last finger's
            // ACTION_UP gives 0.
            currentFingerCount = pointerCount - 1;
            Log.i(LOG, "Touch UP: currentFingerCount=" + currentFingerCount);
            // With three fingers down, lifting one leaves 2, so the hold continues.
            if (currentFingerCount < 2 && holdArmed) {
                Log.i(LOG, "2-finger hold CANCELLED");
                cancelCountdown();
                holdArmed = false;
            }
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Ticks run on mainHandler, posted at once and then every 1000 ms. Trace: the tick at 0 s
     * shows 3, at 1 s shows 2, at 2 s shows 1, and the tick at about 3 s finds the counter at 0
     * and opens SettingsActivity.
     */
    private void startCountdown() {
        Log.i(LOG, "startCountdown() called");
        // Removing any leftover tick first means two runnables never run together and step the
        // label twice per second.
        cancelCountdown(); // Clear any existing countdown
        countdownActive = true;

        if (holdHint != null) {
            holdHint.setVisibility(View.VISIBLE);
            holdHint.setText("Keep holding… 3");
            Log.i(LOG, "holdHint set to VISIBLE with text: Keep holding… 3");
        } else {
            Log.e(LOG, "holdHint is NULL!");
        }

        countdownRunnable = new Runnable() {
            // The counter belongs to this Runnable instance, so each new countdown starts again
            // from 3.
            private int countdown = 3;

            @Override
            public void run() {
                Log.i(LOG, "Countdown tick: countdown=" + countdown + " holdArmed=" + holdArmed + " fingerCount=" + currentFingerCount);

                // Touch events and ticks both run on the main thread, so each tick sees the state
                // left by the latest event; a lift that dispatchTouchEvent has not already
                // cancelled is caught here at the next tick.
                if (holdArmed && currentFingerCount >= 2) {
                    if (countdown > 0) {
                        updateCountdownDisplay(countdown);
                        countdown--;
                        mainHandler.postDelayed(this, 1000);
                    } else {
                        // Countdown complete - open Settings
                        Log.i(LOG, "Countdown COMPLETE - opening Settings");
                        // The flag is cleared before opening so the finished hold cannot restart a
                        // countdown; onResume clears it again on return.
                        holdArmed = false;
                        cancelCountdown();
                        openSettings();
                    }
                } else {
                    // Fingers lifted - abort
                    Log.i(LOG, "Countdown aborted - holdArmed=" + holdArmed + " fingerCount=" + currentFingerCount);
                    cancelCountdown();
                }
            }
        };

        Log.i(LOG, "Posting first countdown runnable");
        mainHandler.post(countdownRunnable);
    }

    private void updateCountdownDisplay(int countdown) {
        Log.i(LOG, "updateCountdownDisplay: " + countdown);
        if (holdHint != null) {
            holdHint.setText("Keep holding… " + countdown);
        }
    }

    /**
     * Works when nothing is pending: removal is skipped and the hint is still hidden. Called from
     * startCountdown, touch handling, the tick itself and onDestroy.
     */
    private void cancelCountdown() {
        Log.i(LOG, "cancelCountdown() called");
        countdownActive = false;
        if (countdownRunnable != null) {
            mainHandler.removeCallbacks(countdownRunnable);
            countdownRunnable = null;
            Log.i(LOG, "Removed countdown runnable");
        }
        if (holdHint != null) {
            holdHint.setVisibility(View.GONE);
            Log.i(LOG, "holdHint hidden");
        }
    }

    /**
     * A failure to start SettingsActivity is logged and shown as a long toast, and the page stays
     * up.
     */
    private void openSettings() {
        Log.i(LOG, "openSettings() called - attempting to start SettingsActivity");
        try {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            Log.i(LOG, "SettingsActivity intent started successfully");
        } catch (Exception e) {
            Log.e(LOG, "Failed to open SettingsActivity: " + e.getMessage(), e);
            Toast.makeText(this, "Unable to open Settings: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // ---------------------------------------------------------------------
    // Bridge + DOM observation for LED
    // ---------------------------------------------------------------------

    public void reattachBridgeAndLEDWatcher() {
        // Runs on the main thread 2 s after each finished page. It evaluates four scripts in
        // order: the diagnostic dump and the cleanup script at once, the status watcher after 100
        // ms and the page-function calls after 200 ms, so the watcher starts only after the old
        // observers are disconnected.
        Log.i(LOG, "reattachBridgeAndLEDWatcher() called - injecting optimized LED watcher with sleep support");

        // DEBUG: Log the actual HTML content to understand what's on the page
        String dumpHtmlJs =
            "(function() {" +
            "  console.log('DORVIREX_DIAG: === PAGE CONTENT DUMP ===' );" +
            "  console.log('DORVIREX_DIAG: URL: ' + window.location.href);" +
            "  console.log('DORVIREX_DIAG: Title: ' + document.title);" +
            "  console.log('DORVIREX_DIAG: User-Agent: ' + navigator.userAgent);" +
            "  var body = document.body;" +
            "  if (body) {" +
            "    var text = body.innerText || body.textContent || '';" +
            "    console.log('DORVIREX_DIAG: Body text (first 500 chars): ' + text.substring(0, 500));" +
            "    console.log('DORVIREX_DIAG: Body HTML length: ' + body.innerHTML.length);" +
            "    var allDivs = document.querySelectorAll('div[id]');" +
            "    var ids = [];" +
            "    for (var i = 0; i < allDivs.length && i < 20; i++) { ids.push(allDivs[i].id); }" +
            "    console.log('DORVIREX_DIAG: Div IDs found: ' + ids.join(', '));" +
            "  } else {" +
            "    console.log('DORVIREX_DIAG: No body element!');" +
            "  }" +
            "  console.log('DORVIREX_DIAG: === END DUMP ===');" +
            "})();";
        // The dump writes only to the page console: URL, title, user agent, the first 500
        // characters of body text and up to 20 div IDs.
        webContainer.evaluateJs(dumpHtmlJs);

        // Part 1: Clean up old observers and install polyfills
        String cleanupAndPolyfillJs =
            "(function() {" +
            "  console.log('DORVIREX_DIAG: Part 1 - Cleaning up old observers');" +
            "  if (window.__dorvirexObserver) {" +
            "    try { window.__dorvirexObserver.disconnect(); } catch(e) {}" +
            "    window.__dorvirexObserver = null;" +
            "  }" +
            "  if (window.__dorvirexSleepObserver) {" +
            "    try { window.__dorvirexSleepObserver.disconnect(); } catch(e) {}" +
            "    window.__dorvirexSleepObserver = null;" +
            "  }" +
            "  if (window.__dorvirexTimeout) {" +
            "    clearTimeout(window.__dorvirexTimeout);" +
            "    window.__dorvirexTimeout = null;" +
            "  }" +
            "  if (window.__dorvirexBridgeInstalled) {" +
            "    console.log('DORVIREX_DIAG: Bridge already installed');" +
            "    return;" +
            "  }" +
            "  window.__dorvirexBridgeInstalled = true;" +
            "  console.log('DORVIREX_DIAG: Installing polyfills');" +
            "  if (!String.prototype.padStart) {" +
            "    String.prototype.padStart = function(len, pad) {" +
            "      var s = String(this);" +
            "      pad = String(pad || ' ');" +
            "      while (s.length < len) s = pad + s;" +
            "      return s;" +
            "    };" +
            "  }" +
            "  console.log('DORVIREX_DIAG: Polyfills installed');" +
            "})();";
        // Observers and the pending retry timer are cleared on every injection, but the installed
        // flag on window limits the padStart polyfill to once per page; a new page load brings a
        // new window, so the flag starts unset again.
        webContainer.evaluateJs(cleanupAndPolyfillJs);

        // Part 2: Set up LED watcher with sleep container monitoring and fallback polling
        mainHandler.postDelayed(() -> {
            // sendLEDUpdate drops empty and repeated statuses, so only changes go out, as GET
            // requests to port 5555 on the loopback address with errors swallowed. setupWatcher
            // retries every 500 ms while neither container exists; retryCount reaches 20 on the
            // twentieth check, about 9.5 s after the first, and it then gives up. With
            // MutationObserver, the sleep container is watched for any attribute change and the
            // meetings container for class changes only; without it, reportStatus polls every 2 s.
            String pollLEDJs =
                "(function() {" +
                "  console.log('DORVIREX_DIAG: Part 2 - Setting up LED watcher with sleep container support');" +
                "  " +
                "  var lastStatus = '';" +
                "  var retryCount = 0;" +
                "  var maxRetries = 20;" +
                "  " +
                "  function sendLEDUpdate(status) {" +
                "    if (!status || status === lastStatus) return;" +
                "    lastStatus = status;" +
                "    console.log('DORVIREX_DIAG: LED STATUS CHANGED: ' + status);" +
                "    var url = 'http://127.0.0.1:5555/led?status=' + encodeURIComponent(status);" +
                "    console.log('DORVIREX_DIAG: Fetching: ' + url);" +
                "    fetch(url).catch(function(err) {" +
                "      console.log('DORVIREX_DIAG: Fetch completed (intercept)');" +
                "    });" +
                "  }" +
                "  " +
                "  function reportStatus() {" +
                "    console.log('DORVIREX_DIAG: reportStatus() called - checking sleep first');" +
                "    var sleep = document.getElementById('sleepContainer');" +
                "    if (sleep && sleep.offsetParent !== null) {" +
                "      console.log('DORVIREX_DIAG: sleepContainer is VISIBLE - sending sleeping status');" +
                "      sendLEDUpdate('sleeping');" +
                "      return;" +
                "    }" +
                "    console.log('DORVIREX_DIAG: sleepContainer not visible, checking meetingsContainer');" +
                "    var container = document.getElementById('meetingsContainer');" +
                "    if (container && container.offsetParent !== null) {" +
                "      var raw = container.className || '';" +
                "      var status = '';" +
                "      if (raw.indexOf('meeting-room-available') >= 0) status = 'meeting-room-available';" +
                "      else if (raw.indexOf('meeting-room-booked') >= 0) status = 'meeting-room-booked';" +
                "      else if (raw.indexOf('meeting-room-in-meeting') >= 0) status = 'meeting-room-in-meeting';" +
                "      else if (raw.indexOf('meeting-room-no-show') >= 0) status = 'meeting-room-no-show';" +
                "      if (status) {" +
                "        console.log('DORVIREX_DIAG: meetingsContainer status: ' + status);" +
                "        sendLEDUpdate(status);" +
                "      }" +
                "    } else {" +
                "      console.log('DORVIREX_DIAG: meetingsContainer not visible or not found');" +
                "    }" +
                "  }" +
                "  " +
                "  function setupWatcher() {" +
                "    var sleepContainer = document.getElementById('sleepContainer');" +
                "    var meetingContainer = document.getElementById('meetingsContainer');" +
                "    " +
                "    if (!sleepContainer && !meetingContainer) {" +
                "      retryCount++;" +
                "      if (retryCount >= maxRetries) {" +
                "        console.log('DORVIREX_DIAG: Containers not found after ' + maxRetries + ' retries, giving up');" +
                "        return;" +
                "      }" +
                "      console.log('DORVIREX_DIAG: Containers not ready, retrying in 500ms... (attempt ' + retryCount + '/' + maxRetries + ')');" +
                "      window.__dorvirexTimeout = setTimeout(setupWatcher, 500);" +
                "      return;" +
                "    }" +
                "    " +
                "    console.log('DORVIREX_DIAG: Containers found - sleepContainer: ' + (sleepContainer ? 'yes' : 'no') + ', meetingContainer: ' + (meetingContainer ? 'yes' : 'no'));" +
                "    " +
                "    reportStatus();" +
                "    " +
                "    if (window.MutationObserver) {" +
                "      if (sleepContainer) {" +
                "        var sleepObserver = new MutationObserver(function() {" +
                "          console.log('DORVIREX_DIAG: sleepContainer MutationObserver triggered');" +
                "          reportStatus();" +
                "        });" +
                "        sleepObserver.observe(sleepContainer, { attributes: true });" +
                "        window.__dorvirexSleepObserver = sleepObserver;" +
                "        console.log('DORVIREX_DIAG: MutationObserver attached to sleepContainer');" +
                "      }" +
                "      if (meetingContainer) {" +
                "        var meetingObserver = new MutationObserver(function() {" +
                "          console.log('DORVIREX_DIAG: meetingsContainer MutationObserver triggered');" +
                "          reportStatus();" +
                "        });" +
                "        meetingObserver.observe(meetingContainer, { attributes: true, attributeFilter: ['class'] });" +
                "        window.__dorvirexObserver = meetingObserver;" +
                "        console.log('DORVIREX_DIAG: MutationObserver attached to meetingsContainer');" +
                "      }" +
                "      console.log('DORVIREX_DIAG: MutationObservers setup complete - instant LED updates enabled');" +
                "    } else {" +
                "      setInterval(reportStatus, 2000);" +
                "      console.log('DORVIREX_DIAG: Fallback polling enabled (2s interval)');" +
                "    }" +
                "  }" +
                "  " +
                "  setupWatcher();" +
                "})();";
            webContainer.evaluateJs(pollLEDJs);
        }, 100L);

        // Part 3: Call page functions to ensure content displays
        mainHandler.postDelayed(() -> {
            // Calls updateDateAndTime, fullRefresh and initialise only when the page defines them,
            // each in its own try so an exception in one still lets the later ones run.
            String callPageFunctionsJs =
                "(function() {" +
                "  console.log('DORVIREX_DIAG: Part 3 - Calling page functions');" +
                "  try {" +
                "    if (typeof updateDateAndTime === 'function') {" +
                "      updateDateAndTime();" +
                "      console.log('DORVIREX_DIAG: updateDateAndTime() called');" +
                "    }" +
                "  } catch(e) { console.log('DORVIREX_DIAG: updateDateAndTime error: ' + e); }" +
                "  try {" +
                "    if (typeof fullRefresh === 'function') {" +
                "      fullRefresh();" +
                "      console.log('DORVIREX_DIAG: fullRefresh() called');" +
                "    }" +
                "  } catch(e) { console.log('DORVIREX_DIAG: fullRefresh error: ' + e); }" +
                "  try {" +
                "    if (typeof initialise === 'function') {" +
                "      initialise();" +
                "      console.log('DORVIREX_DIAG: initialise() called');" +
                "    }" +
                "  } catch(e) { console.log('DORVIREX_DIAG: initialise error: ' + e); }" +
                "})();";
            webContainer.evaluateJs(callPageFunctionsJs);
        }, 200L);

        Log.i(LOG, "reattachBridgeAndLEDWatcher() - all parts scheduled with sleep support");
    }

    /** Handle tel:, mailto:, sms:, geo:, intent:, and custom dorvirex://status?value=... */
    private boolean handleSpecialSchemes(String url) {
        // A null URL is not consumed.
        if (url == null) return false;

        // custom: dorvirex://status?value=meeting-room-booked
        if (url.startsWith("dorvirex://")) {
            // Every URL with the custom scheme is consumed, even when the host is not status or
            // parsing throws. Example: value=meeting-room-booked becomes the RED command on a
            // matching device with LEDs on; a missing value becomes an empty string, which maps to
            // OFF.
            try {
                Uri u = Uri.parse(url);
                if ("status".equalsIgnoreCase(u.getHost())) {
                    String value = u.getQueryParameter("value");
                    if (value == null) value = "";
                    Log.i(LOG, "LED STATUS via URL: '" + value + "', ledOn=" + ledOn + ", isPhilips=" + isPhilips);
                    final String finalValue = value;
                    runOnUiThread(() -> applyStatusToLEDs(finalValue));
                }
            } catch (Throwable ignore) {}
            return true; // consume
        }

        // common external links
        if (url.startsWith("tel:") || url.startsWith("mailto:") || url.startsWith("geo:")
                || url.startsWith("sms:") || url.startsWith("intent:")) {
            // External links open in other apps in a new task; a launch failure, such as no app
            // handling the URL, is swallowed and the URL still counts as consumed.
            try {
                Intent i;
                if (url.startsWith("intent:")) {
                    try {
                        // The parsed intent is narrowed before launch: the browsable category is
                        // required, any explicit component and selector are removed, and URI grant
                        // flags are masked out of the flags it carried.
                        i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        // Resolve like a browser would: only browsable activities, no explicit target
                        i.addCategory(Intent.CATEGORY_BROWSABLE);
                        i.setComponent(null);
                        i.setSelector(null);
                        i.setFlags(i.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                    } catch (Exception e) {
                        // If parsing fails, a plain view intent is built from the URL with the
                        // "intent:" text removed.
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse(url.replace("intent:", "")));
                    }
                } else {
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (Exception e) {
                // swallow
            }
            return true;
        }
        // Every other URL, including http and https, is left for the caller to handle.
        return false;
    }
    
    /**
     * Check if network is available.
     */
    private boolean isNetworkAvailable() {
        // Uses the older NetworkInfo API: true only when an active network exists and reports
        // connected; a missing service or any exception counts as offline.
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        } catch (Exception e) {
            Log.w(LOG, "Network check failed: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Wait for network to become available before loading the URL.
     */
    private void waitForNetworkThenLoad(String id) {
        // Already connected loads at once; otherwise the overlay appears and a check runs every
        // 1.5 s until connected.
        if (isNetworkAvailable()) {
            Log.i(LOG, "Network available - loading immediately");
            loadFromId(id);
        } else {
            Log.i(LOG, "Network not available - showing wait overlay");
            showNetworkWaitOverlay();
            // The runnable reposts itself instead of looping, so the main thread stays free
            // between checks; it stops once connected or when hideNetworkWaitOverlay removes it.
            networkCheckRunnable = new Runnable() {
                @Override
                public void run() {
                    if (isNetworkAvailable()) {
                        Log.i(LOG, "Network now available - loading panel");
                        // Hiding the overlay also removes and clears this runnable before the load
                        // starts.
                        hideNetworkWaitOverlay();
                        loadFromId(id);
                    } else {
                        mainHandler.postDelayed(this, NETWORK_CHECK_INTERVAL_MS);
                    }
                }
            };
            mainHandler.postDelayed(networkCheckRunnable, NETWORK_CHECK_INTERVAL_MS);
        }
    }
    
    /**
     * Show the network wait overlay.
     */
    private void showNetworkWaitOverlay() {
        if (networkWaitOverlay != null) {
            networkWaitOverlay.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Hide the network wait overlay.
     */
    private void hideNetworkWaitOverlay() {
        // Also stops any pending connectivity poll; since loadFromId calls this, every load path
        // ends the wait.
        if (networkWaitOverlay != null) {
            networkWaitOverlay.setVisibility(View.GONE);
        }
        if (networkCheckRunnable != null) {
            mainHandler.removeCallbacks(networkCheckRunnable);
            networkCheckRunnable = null;
        }
    }
    
    /**
     * Build and load the panel URL, and remember last loaded ID.
     */
    private void loadFromId(String id) {
        // Example: stored ID " lobby-2 " loads BASE_URL followed by "lobby-2"; lastLoadedId keeps
        // the unsanitized ID, so onResume compares it with the stored string as saved.
        String url = BASE_URL + sanitizeId(id);
        lastLoadedId = id;  // Remember the ID for ID-change detection
        // Each load restarts the heartbeat time and clears the error flag.
        lastHeartbeat = System.currentTimeMillis();
        sawAnyJsOrResourceError = false;
        hideErrorOverlay();
        hideNetworkWaitOverlay();
        Log.i(LOG, "LOAD " + url);
        webContainer.loadUrl(url);
    }
    
    /**
     * Load the panel from ID with full cache and data clear first.
     * Used when ID changes in Settings to ensure no stale data.
     */
    private void loadFromIdWithCacheClear(String id) {
        // Clearing comes first and the load is posted 300 ms later on mainHandler, so onDestroy
        // cancels it if the activity closes in between.
        Log.i(LOG, "loadFromIdWithCacheClear() - clearing all data before loading new panel");
        if (webContainer != null) {
            webContainer.clearAllDataAndReload();
        }
        // Load the URL after a short delay
        mainHandler.postDelayed(() -> loadFromId(id), 300);
    }

    /**
     * Trims, then removes every character other than ASCII letters, digits, underscore, hyphen and
     * dot. Example: " Room 12/A " becomes "Room12A"; null gives an empty string.
     */
    private String sanitizeId(String id) {
        String trimmed = id == null ? "" : id.trim();
        return trimmed.replaceAll("[^A-Za-z0-9_\\-\\.]", "");
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch, and entry is limited to 64
     * characters. OK saves the trimmed ID and loads it at once without the network wait; Cancel
     * finishes the activity.
     */
    private void promptForId() {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint(getString(R.string.enter_id_hint));
        input.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(64) });
        int pad = dp(12);
        input.setPadding(pad, pad, pad, pad);

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.enter_id_title))
                .setMessage(getString(R.string.enter_id_msg))
                .setView(input)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.action_ok), (d, w) -> {
                    String id = input.getText().toString().trim();
                    // An empty entry shows a toast and opens a fresh dialog, since pressing the
                    // button has already closed this one.
                    if (TextUtils.isEmpty(id)) {
                        Toast.makeText(this, "ID cannot be empty", Toast.LENGTH_LONG).show();
                        promptForId();
                        return;
                    }
                    // apply() writes to disk in the background, but later prefs() reads in this
                    // process already see the new ID.
                    prefs().edit().putString(KEY_ID, id).apply();
                    hideErrorOverlay();
                    loadFromId(id);
                })
                .setNegativeButton(getString(R.string.action_cancel), (d, w) -> finish())
                .show();
    }

    // ---------------------------------------------------------------------
    // LED control (Philips only)
    // ---------------------------------------------------------------------
    public void applyStatusToLEDs(String status) {
        // Called from both bridge methods and the custom URL scheme. The input is lower-cased,
        // runs of whitespace become one space and the ends are trimmed, then it maps to one of
        // four statuses or stays empty.
        Log.i(LOG, "applyStatusToLEDs called with: '" + status + "'");
        String detectedStatus = "";
        
        // PRIORITY 1: Known exact values FIRST (most reliable)
        // This must come before keyword matching to avoid "booked" in "meeting-room-booked" triggering red
        String s = (status == null) ? "" : status.toLowerCase().replaceAll("\\s+"," ").trim();
        
        // In-meeting maps to the same booked status as booked, so both show red.
        if (s.contains("meeting-room-booked") || s.contains("meeting-room-in-meeting")) {
            detectedStatus = "meeting-room-booked";
        }
        else if (s.contains("meeting-room-available")) {
            detectedStatus = "meeting-room-available";
        }
        else if (s.contains("meeting-room-no-show")) {
            detectedStatus = "meeting-room-no-show";
        }
        
        // PRIORITY 2: Keyword matching for flexible/custom inputs
        else if (s.contains("sleeping")) {
            detectedStatus = "sleeping";
        }
        else if (s.contains("booked") || s.contains("busy") || s.contains("occupied")) {
            // Example: "Meeting Room Busy" normalizes to "meeting room busy", misses the
            // hyphenated checks above, and matches "busy", so it is treated as booked.
            detectedStatus = "meeting-room-booked";
        }
        else if (s.contains("available") || s.contains("free")) {
            detectedStatus = "meeting-room-available";
        }
        else if (s.contains("no-show") || s.contains("warning") || s.contains("pending")) {
            detectedStatus = "meeting-room-no-show";
        }
        
        // Recorded before the brand and toggle checks, so it holds the latest status on every
        // device.
        lastLedState = detectedStatus;

        Log.i(LOG, "applyStatusToLEDs normalized: '" + s + "' -> detectedStatus: '" + detectedStatus + "', isPhilips=" + isPhilips + ", ledOn=" + ledOn);

        if (!isPhilips) {
            Log.w(LOG, "Not Philips device, skipping LED");
            return; // never drive LEDs on non-Philips
        }
        // This OFF is sent on the calling thread, unlike the colour commands below, which go out
        // on their own thread.
        if (!ledOn) {
            Log.i(LOG, "LEDs disabled, sending OFF");
            SICPClient.send(SICPCommands.OFF); // respect user toggle
            return;
        }

        // Apply the specific colour per status
        byte[] payload;
        // Example: "pending" reached the no-show status above and sends ORANGE; sleeping and any
        // unmatched input both send OFF.
        switch (detectedStatus) {
            case "meeting-room-no-show": payload = SICPCommands.ORANGE; break; // Orange
            case "sleeping":            payload = SICPCommands.OFF;     break; // OFF during sleep
            case "meeting-room-booked": payload = SICPCommands.RED;     break; // Red
            case "meeting-room-available": payload = SICPCommands.GREEN; break; // Green
            default:                    payload = SICPCommands.OFF;     break; // unknown -> OFF
        }
        Log.i(LOG, "applyStatusToLEDs sending SICP command for detectedStatus: " + detectedStatus);
        // Fire and forget
        new Thread(() -> {
            // Each call starts its own thread, so the caller does not wait for the send to finish.
            Log.i(LOG, "SICP thread started, sending " + payload.length + " bytes");
            SICPClient.send(payload);
            Log.i(LOG, "SICP send complete");
        }).start();
    }

    // ---------------------------------------------------------------------
    // Memory management and stability
    // ---------------------------------------------------------------------

    private void scheduleMemoryCleanup() {
        // Schedule periodic memory cleanup every hour for long-term stability
        final long MEMORY_CHECK_INTERVAL_MS = 60 * 60 * 1000L; // 1 hour

        // First runs one hour after onCreate, then every hour; the script calls window.gc only
        // when the page runtime exposes it, and the try lets System.gc and the rescheduling run
        // even if evaluation throws.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i(LOG, "Performing periodic memory cleanup");

                if (webContainer != null) {
                    try {
                        // Execute JavaScript to clean up any held references
                        webContainer.evaluateJs("if(window.gc){window.gc();}");
                    } catch (Exception e) {
                        Log.w(LOG, "JS GC failed: " + e);
                    }
                }

                // Suggest Java GC
                System.gc();

                Log.i(LOG, "Memory cleanup complete");

                // Reschedule
                mainHandler.postDelayed(this, MEMORY_CHECK_INTERVAL_MS);
            }
        }, MEMORY_CHECK_INTERVAL_MS);
    }
    
    // ---------------------------------------------------------------------
    // Diagnostics and actions
    // ---------------------------------------------------------------------

    private void showErrorOverlay() {
        // Sets the error flag and hides the hold hint; the overlay stays until Retry or the next
        // load hides it.
        sawAnyJsOrResourceError = true;
        if (errorOverlay != null) errorOverlay.setVisibility(View.VISIBLE);
        if (holdHint != null) holdHint.setVisibility(View.GONE); // Hide hold hint on error
        
        // Ensure Retry and Settings buttons are visible
        if (btnRetry != null) btnRetry.setVisibility(View.VISIBLE);
        if (btnSettings != null) btnSettings.setVisibility(View.VISIBLE);
    }

    private void hideErrorOverlay() {
        if (errorOverlay != null) errorOverlay.setVisibility(View.GONE);
    }

    /**
     * Retry skips the network wait and loads the stored ID directly; an empty store reopens the ID
     * dialog.
     */
    private void retry() {
        hideErrorOverlay();
        String id = prefs().getString(KEY_ID, null);
        if (!TextUtils.isEmpty(id)) {
            loadFromId(id);
        } else {
            promptForId();
        }
    }

    /**
     * Opens the system Settings screen in a new task; a failure shows a short toast.
     */
    private void openSystemSettings() {
        try {
            startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            Toast.makeText(this, "Unable to open Settings", Toast.LENGTH_SHORT).show();
        }
    }

    // ---------------------------------------------------------------------
    // Immersive mode
    // ---------------------------------------------------------------------

    private void initImmersiveSticky() {
        // Stronger immersive sticky:
        // HIDE_NAVIGATION | FULLSCREEN | IMMERSIVE_STICKY | LAYOUT flags to stay full bleed.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
        Log.d(LOG, "initImmersiveSticky applied");
    }
    
    /**
     * Focus returns after dialogs close or another activity leaves, and reapplying the flags then
     * hides the bars again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Reapply immersive mode when window regains focus
            Log.d(LOG, "Window focus regained - reapplying immersive mode");
            initImmersiveSticky();
        }
    }

    // ---------------------------------------------------------------------
    // Bridge
    // ---------------------------------------------------------------------

    public static class JSBridge {
        /**
         * Strong reference to the activity, used by every bridge method to reach its fields and
         * applyStatusToLEDs.
         */
        private final MainActivity activity;
        public JSBridge(MainActivity activity) { this.activity = activity; }

        /** Primary: call from Panel code: window.AndroidBridge.sendRoomStatus(status) */
        @android.webkit.JavascriptInterface
        public void sendRoomStatus(String status) {
            // Calls applyStatusToLEDs directly on the thread the bridge call arrives on, unlike
            // ledUpdate, which posts to the UI thread.
            Log.i(LOG, "JSBridge.sendRoomStatus called with: " + status);
            activity.applyStatusToLEDs(status);
        }

        /** LED updates via AndroidBridge.ledUpdate(status), applied on the UI thread */
        @android.webkit.JavascriptInterface
        public void ledUpdate(String status) {
            Log.i(LOG, "LED STATUS from poll: '" + status + "'");
            activity.runOnUiThread(() -> activity.applyStatusToLEDs(status));
        }

        /** Heartbeat helper: records the time of the last heartbeat */
        @android.webkit.JavascriptInterface
        public void hb(long ts) {
            // Records the device's own clock time rather than the page-supplied ts value.
            activity.lastHeartbeat = System.currentTimeMillis();
        }

        @android.webkit.JavascriptInterface
        public void pageInfo(String info) { Log.i(LOG, "PAGE " + info); }

        /**
         * Resource and script errors only set the flag and log; neither shows the error overlay.
         */
        @android.webkit.JavascriptInterface
        public void resErr(String tag, String src) {
            activity.sawAnyJsOrResourceError = true;
            Log.w(LOG, "RESERR tag=" + tag + " src=" + src);
        }

        @android.webkit.JavascriptInterface
        public void jsErr(String message, String source, String line) {
            activity.sawAnyJsOrResourceError = true;
            Log.e(LOG, "JSERR " + message + " @ " + source + ":" + line);
        }
    }

    // ---------------------------------------------------------------------
    // Utils
    // ---------------------------------------------------------------------

    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * Opens the same private preferences file on each call; Android returns one cached instance
     * per file name.
     */
    private SharedPreferences prefs() { return getSharedPreferences(PREFS, MODE_PRIVATE); }
}
