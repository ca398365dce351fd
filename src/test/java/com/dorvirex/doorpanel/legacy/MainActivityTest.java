package com.dorvirex.doorpanel.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.time.Duration;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.xwalk.core.XWalkView;

import sicp.LedController;

/** Jobs 1 to 9 of shared/JOBS.md, and LegacyApp (20) and LegacyWebInfo (19) as the app starts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Base panel address with the id appended, spaces and slashes removed. A typed " Room 4/B " is
     * stored trimmed as "Room 4/B" but loads as PANEL + "Room4B".
     */
    private static final String PANEL = "https://panels.example/Panel?id=";
    /**
     * Started fresh for each test and closed in tearDown; it binds port 5000 in its constructor,
     * so closing it frees the port for the next test.
     */
    private LedController led;
    /**
     * Kept so later steps can pause, resume and destroy the same activity that launch created.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Every launch in a test sees this brand unless the test changes it, as the brand test does to
     * show that no frame is sent.
     */
    @Before public void setUp() throws Exception {
        led = new LedController().start();
        ShadowBuild.setBrand("Philips");
    }

    @After public void tearDown() throws Exception {
        led.close();
    }

    /**
     * The same preference file and keys the activity reads, so writes here before launch or resume
     * steer it.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("legacy_prefs", Context.MODE_PRIVATE);
    }

    /**
     * A null id writes nothing, so an id from an earlier launch in the same test is still there.
     * setup() takes the activity through create, start and resume before returning.
     */
    private MainActivity launch(String savedId) {
        if (savedId != null) prefs().edit().putString("doorpanel_id", savedId).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return activity = controller.get();
    }

    /**
     * XWalkView's first child is the WebView it adds in its constructor; that view's shadow
     * records loads, clients and bridge objects.
     */
    private WebView webView() {
        XWalkView xw = (XWalkView) ((WebContainer) activity.findViewById(R.id.webContainer)).getChildAt(0);
        return (WebView) xw.getChildAt(0);
    }

    private ShadowWebView engine() { return shadowOf(webView()); }

    /**
     * The WebViewClient that XWalkView installed; calling it hands each event on to whatever
     * resource or UI client was set on the XWalkView, so page events can be faked without any
     * network.
     */
    private WebViewClient page() { return engine().getWebViewClient(); }

    /**
     * The object registered under "AndroidBridge"; tests call its methods as the page's script
     * would.
     */
    private MainActivity.JSBridge bridge() {
        return (MainActivity.JSBridge) engine().getJavascriptInterface("AndroidBridge");
    }

    /**
     * Moves the main looper's clock forward and runs every task that falls due, so the activity's
     * delayed and repeating work happens only inside these calls.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Types into the view of the newest AlertDialog, presses the chosen button and drains the
     * looper so the click's posted work runs before the asserts.
     */
    private void clickDialog(int which, String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The UA that LegacyWebInfo holds must be the exact string the WebView reports, not just any
     * value.
     */
    @Test public void appStartsWithLegacyAppAndHandsOnTheUserAgent() {
        launch("R1");
        assertTrue(activity.getApplication() instanceof LegacyApp);
        assertTrue(ShadowLog.getLogsForTag("MORBITDIAG").stream().anyMatch(l -> l.msg.equals("LegacyApp started.")));
        assertNotNull(LegacyWebInfo.getUA());
        assertEquals(webView().getSettings().getUserAgentString(), LegacyWebInfo.getUA());
    }

    @Test public void firstStartAsksForIdUntilOneIsGivenOrCancelled() {
        launch(null);
        // Whitespace alone counts as empty: a toast appears and the dialog stays open for another
        // try.
        clickDialog(AlertDialog.BUTTON_POSITIVE, "   ");
        assertEquals("ID cannot be empty", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        clickDialog(AlertDialog.BUTTON_POSITIVE, " Room 4/B ");
        assertEquals("Room 4/B", prefs().getString("doorpanel_id", null));
        assertEquals(PANEL + "Room4B", engine().getLastLoadedUrl());

        // Cleared so the next launch(null) really starts without an id; launch itself never
        // removes one.
        prefs().edit().clear().commit();
        launch(null);
        clickDialog(AlertDialog.BUTTON_NEGATIVE, "");
        assertTrue(activity.isFinishing());
    }

    @Test public void laterStartLoadsAtOnceWithNetwork() {
        launch("R1");
        assertEquals(PANEL + "R1", engine().getLastLoadedUrl());
        // The wait overlay stays hidden when Robolectric's default connectivity reports an active
        // network.
        assertEquals(View.GONE, activity.findViewById(R.id.networkWaitOverlay).getVisibility());
    }

    @Test public void laterStartWaitsForNetwork() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the activity holds back the panel and shows the wait overlay.
        shadowOf(cm).setActiveNetworkInfo(null);
        launch("R1");
        View overlay = activity.findViewById(R.id.networkWaitOverlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // After three seconds without a network, the last load is still something other than the
        // panel.
        idle(3000);
        assertFalse(engine().getLastLoadedUrl().startsWith(PANEL));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // This only proves the network is checked again within 1.5 s of it appearing, not how
        // often it is polled.
        idle(1500);
        assertEquals(PANEL + "R1", engine().getLastLoadedUrl());
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test public void roomStatusReachesTheLedsEachWayFromThePage() throws Exception {
        launch("R1");
        // Booked and in-meeting both map to red (255,0,0); ledUpdate("Available") gives green.
        bridge().sendRoomStatus("meeting-room-booked");
        assertEquals("LED on 255,0,0", led.next(2000));
        bridge().sendRoomStatus("meeting-room-in-meeting");
        assertEquals("LED on 255,0,0", led.next(2000));
        bridge().ledUpdate("Available");
        assertEquals("LED on 0,255,0", led.next(2000));

        // An intercepted request to the local /led path is answered inside the app with a body
        // starting "OK", so no server is needed. The no-show status is orange (255,165,0).
        WebResourceResponse answer = page().shouldInterceptRequest(webView(), "http://127.0.0.1:5555/led?status=no-show");
        assertEquals("OK", new Scanner(answer.getData()).next());
        assertEquals("LED on 255,165,0", led.next(2000));
        // Host localhost on path /status with value=busy is handled too, giving red.
        answer = page().shouldInterceptRequest(webView(), "http://localhost/status?value=busy");
        assertEquals("OK", new Scanner(answer.getData()).next());
        assertEquals("LED on 255,0,0", led.next(2000));

        assertTrue(page().shouldOverrideUrlLoading(webView(), "dorvirex://led?status=free"));
        assertEquals("LED on 0,255,0", led.next(2000));
        assertTrue(page().shouldOverrideUrlLoading(webView(), "dorvirex://status?value=sleeping"));
        assertEquals("LED off", led.next(2000));
    }

    @Test public void unknownStatusLedsSwitchedOffAndOtherBrandsLeaveTheLedsDark() throws Exception {
        launch("R1");
        // A status the app does not know still sends a frame, one that switches the LEDs off.
        bridge().sendRoomStatus("closed for cleaning");
        assertEquals("LED off", led.next(2000));
        // A local request on a path other than /led or /status is not intercepted; the null return
        // lets the WebView load it as usual.
        assertNull(page().shouldInterceptRequest(webView(), "http://127.0.0.1/other?value=busy"));

        // With the switch stored off, a known status such as occupied also becomes an off frame
        // instead of a colour.
        prefs().edit().putBoolean("led_status_onoff", false).commit();
        launch("R1");
        bridge().sendRoomStatus("occupied");
        assertEquals("LED off", led.next(2000));

        prefs().edit().putBoolean("led_status_onoff", true).commit();
        // Under another brand and manufacturer, nothing reaches port 5000 within half a second.
        ShadowBuild.setBrand("generic");
        ShadowBuild.setManufacturer("generic");
        launch("R1");
        bridge().sendRoomStatus("occupied");
        assertNull(led.next(500));
    }

    /**
     * After the panel finishes loading, the watcher script is injected between 1.9 and 2.3 seconds
     * later, as a javascript: URL containing "initialise".
     */
    @Test public void finishedPageGetsTheLedWatcherTwoSecondsLater() {
        launch("R1");
        page().onPageFinished(webView(), PANEL + "R1");
        idle(1900);
        assertFalse(engine().getLastLoadedUrl().contains("initialise"));
        idle(400);
        assertTrue(engine().getLastLoadedUrl().startsWith("javascript:"));
        assertTrue(engine().getLastLoadedUrl().contains("initialise"));

        // A finished load of the local LED URL triggers no other load: three seconds on, the last
        // URL is still the earlier watcher script.
        page().onPageFinished(webView(), "http://127.0.0.1:5555/led?status=free");
        idle(3000);
        assertTrue(engine().getLastLoadedUrl().contains("initialise"));
    }

    @Test public void loadErrorShowsOverlayWithRetryAndSettings() {
        launch("R1");
        View overlay = activity.findViewById(R.id.errorOverlay);
        // Errors for the local LED address leave the error overlay hidden; only a failing panel
        // load shows it.
        page().onReceivedError(webView(), -2, "unreachable", "http://127.0.0.1:5555/led?status=free");
        assertEquals(View.GONE, overlay.getVisibility());

        page().onReceivedError(webView(), -2, "unreachable", PANEL + "R1");
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Loading a blank page first makes the retry's panel load visible as a change in the last
        // loaded URL.
        webView().loadUrl("about:blank");
        activity.findViewById(R.id.btnRetry).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(PANEL + "R1", engine().getLastLoadedUrl());

        activity.findViewById(R.id.btnSettings).performClick();
        assertEquals(android.provider.Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Without a stored id, Retry asks for one with the id dialog instead of loading.
        prefs().edit().remove("doorpanel_id").commit();
        activity.findViewById(R.id.btnRetry).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /**
     * Builds one MotionEvent with the given number of pointers, at x = 100, 150, … and y = 100.
     * The last finger's pointer index goes into the action's index bits, so
     * touch(ACTION_POINTER_DOWN, 2) sends 5 | (1 << 8) = 0x105, a second finger going down.
     */
    private void touch(int action, int fingers) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + 50 * i;
            coords[i].y = 100;
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action | ((fingers - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * A two-finger hold shows a countdown from 3, one step a second. idle(0) runs only what is
     * already due; after the third second SettingsActivity starts and the hint hides.
     */
    @Test public void twoFingerHoldOpensSettingsAfterThreeSeconds() {
        launch("R1");
        android.widget.TextView hint = activity.findViewById(R.id.holdHint);
        touch(MotionEvent.ACTION_DOWN, 1);
        touch(MotionEvent.ACTION_POINTER_DOWN, 2);
        idle(0);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals("Keep holding… 3", hint.getText().toString());
        idle(1000);
        assertEquals("Keep holding… 2", hint.getText().toString());
        idle(1000);
        assertEquals("Keep holding… 1", hint.getText().toString());
        idle(1000);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(View.GONE, hint.getVisibility());
    }

    @Test public void liftingAFingerCancelsTheHold() {
        launch("R1");
        touch(MotionEvent.ACTION_DOWN, 1);
        touch(MotionEvent.ACTION_POINTER_DOWN, 2);
        idle(1000);
        // Lifting the second finger after one second stops the countdown, so no activity starts
        // even five seconds later.
        touch(MotionEvent.ACTION_POINTER_UP, 2);
        idle(5000);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.GONE, activity.findViewById(R.id.holdHint).getVisibility());
    }

    @Test public void changedIdFromSettingsResumesClearsWebDataAndLoadsIt() throws Exception {
        launch("R1");
        CookieManager.getInstance().setCookie("https://panels.example", "session=1");
        controller.pause();
        // setup() already resumed the web view once, so the shadow's flag is reset here. Otherwise
        // wasOnResumeCalled would pass even if this resume never reached it.
        ReflectionHelpers.setField(engine(), "onResumeCalled", false);
        // A new id and the switch set to off are stored while paused, as the settings screen would
        // store them.
        prefs().edit().putString("doorpanel_id", "R2").putBoolean("led_status_onoff", false).commit();
        controller.resume();
        assertTrue(engine().wasOnResumeCalled());
        // With a changed id, the first load after resume is a script clearing localStorage, and
        // the cookie set above is gone. The new panel URL follows within 300 ms.
        assertTrue(engine().getLastLoadedUrl().contains("localStorage.clear()"));
        assertNull(CookieManager.getInstance().getCookie("https://panels.example"));
        idle(300);
        assertEquals(PANEL + "R2", engine().getLastLoadedUrl());
        bridge().sendRoomStatus("free");
        // The switch is reread on the same resume, so a known status now gives an off frame.
        assertEquals("LED off", led.next(2000));
    }

    @Test public void unchangedIdResumesAndRereadsTheLedSwitch() throws Exception {
        launch("R1");
        controller.pause();
        assertTrue(engine().wasOnPauseCalled());
        prefs().edit().putBoolean("led_status_onoff", false).commit();
        controller.resume();
        idle(500);
        assertTrue(engine().wasOnResumeCalled());
        // With the id unchanged, a script marked "onResume LED refresh" runs within 500 ms, and
        // the switch stored off is picked up.
        assertTrue(engine().getLastLoadedUrl().contains("onResume LED refresh"));
        bridge().sendRoomStatus("free");
        assertEquals("LED off", led.next(2000));
    }

    @Test public void externalLinksOpenOutsideTheApp() {
        launch("R1");
        // A normal https link stays in the WebView (false). tel: is consumed and handed to the
        // system as ACTION_VIEW with the same data.
        assertFalse(page().shouldOverrideUrlLoading(webView(), "https://panels.example/other"));
        assertTrue(page().shouldOverrideUrlLoading(webView(), "tel:+123"));
        Intent tel = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tel.getAction());
        assertEquals("tel:+123", tel.getDataString());

        assertTrue(page().shouldOverrideUrlLoading(webView(),
                "intent://map#Intent;scheme=geo;component=x.y/.Z;end"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(intent.getComponent());
        assertEquals("geo://map", intent.getDataString());
    }

    @Test public void bridgeRecordsHeartbeatAndErrorsAndLifecycleReachesEngine() {
        launch("R1");
        // hb stores a positive time in lastHeartbeat, which the test reads by reflection.
        bridge().hb(1L);
        long beat = ReflectionHelpers.getField(activity, "lastHeartbeat");
        assertTrue(beat > 0);
        bridge().pageInfo("title");
        // Any JS or resource error sets the flag, and a finished panel load resets it, so the flag
        // covers errors since the last page load.
        bridge().jsErr("boom", "app.js", "3");
        assertTrue((Boolean) ReflectionHelpers.getField(activity, "sawAnyJsOrResourceError"));
        page().onPageFinished(webView(), PANEL + "R1");
        assertFalse((Boolean) ReflectionHelpers.getField(activity, "sawAnyJsOrResourceError"));
        bridge().resErr("img", "a.png");
        assertTrue((Boolean) ReflectionHelpers.getField(activity, "sawAnyJsOrResourceError"));

        // Keep-screen-on, fullscreen and sticky immersive mode are all set by the time setup()
        // returns.
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);

        // An hour on the clock is enough for the scheduled garbage-collection script to be the
        // last load; the test does not set its period.
        idle(60 * 60 * 1000L);
        assertEquals("javascript:if(window.gc){window.gc();}", engine().getLastLoadedUrl());

        // Pausing and destroying the activity reach the WebView's onPause and destroy.
        controller.pause().stop().destroy();
        assertTrue(engine().wasOnPauseCalled());
        assertTrue(engine().wasDestroyCalled());
    }
}
