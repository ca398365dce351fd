package com.dorvirex.doorpanel.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import sicp.LedController;

/** Jobs 10 to 15 of shared/JOBS.md. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private LedController led;
    private SettingsActivity activity;

    @Before public void setUp() throws Exception {
        led = new LedController().start();
    }

    @After public void tearDown() throws Exception {
        led.close();
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("legacy_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Each call builds a new activity and replaces the field, so a second launch in a test reads
     * the state the first left in preferences.
     */
    private SettingsActivity launch() {
        return activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Generic lookup, so each call site gets its view type without a cast.
     */
    private <T extends View> T view(int id) { return activity.findViewById(id); }

    /**
     * The stored id fills the field. A blank entry sets an error on the field and keeps the screen
     * open; a padded one is saved trimmed, and the screen closes with a "Saved" toast.
     */
    @Test public void saveStoresTrimmedIdOrRefusesAnEmptyOne() {
        prefs().edit().putString("doorpanel_id", "R1").commit();
        launch();
        EditText id = view(R.id.editDoorPanelId);
        assertEquals("R1", id.getText().toString());

        id.setText("   ");
        view(R.id.btnSave).performClick();
        assertEquals("Please enter a valid Door Panel ID", id.getError().toString());
        assertFalse(activity.isFinishing());

        id.setText("  R2 ");
        view(R.id.btnSave).performClick();
        assertEquals("R2", prefs().getString("doorpanel_id", null));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /**
     * With no stored value the switch starts on. Turning it off stores false, relabels it and
     * sends an off frame; turning it back on only relabels, as no frame arrives within 300 ms.
     */
    @Test public void ledSwitchStoresStateAndSwitchingOffSendsOff() throws Exception {
        launch();
        Switch ledSwitch = view(R.id.switchLed);
        assertTrue(ledSwitch.isChecked());
        ledSwitch.setChecked(false);
        assertFalse(prefs().getBoolean("led_status_onoff", true));
        assertEquals("LEDs: OFF", ((TextView) view(R.id.txtLedState)).getText().toString());
        assertEquals("LED off", led.next(2000));
        ledSwitch.setChecked(true);
        assertEquals("LEDs: ON", ((TextView) view(R.id.txtLedState)).getText().toString());
        assertNull(led.next(300));
    }

    /**
     * Test LEDs sends red, green and off in that order. Each next call waits up to two seconds, so
     * the three frames need not arrive at once.
     */
    @Test public void testLedsSendsRedGreenOff() throws Exception {
        launch();
        view(R.id.btnTestLeds).performClick();
        assertEquals("LED on 255,0,0", led.next(2000));
        assertEquals("LED on 0,255,0", led.next(2000));
        assertEquals("LED off", led.next(2000));
    }

    /**
     * With the switch stored off, the test is refused with a toast, and nothing reaches the
     * controller for half a second.
     */
    @Test public void testLedsWithTheSwitchOffOnlyAsksToTurnThemOn() throws Exception {
        prefs().edit().putBoolean("led_status_onoff", false).commit();
        launch();
        view(R.id.btnTestLeds).performClick();
        assertEquals("Turn LEDs ON first", ShadowToast.getTextOfLatestToast());
        assertNull(led.next(500));
    }

    @Test public void showsVersionAndIpAddress() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties lp = new LinkProperties();
        // The IPv6 loopback is added first, yet only the IPv4 address is shown.
        lp.addLinkAddress(new LinkAddress("::1/128"));
        lp.addLinkAddress(new LinkAddress("192.0.2.7/24"));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
        launch();
        assertEquals("1.3.1 (5)", ((TextView) view(R.id.txtAppVersion)).getText().toString());
        assertEquals("192.0.2.7", ((TextView) view(R.id.txtIpAddress)).getText().toString());
    }

    @Test public void diagnosticsToggleIsRememberedAndShowTheEngine() {
        // MainActivity is started first so LegacyWebInfo has a user agent for the engine info to
        // end with.
        Robolectric.buildActivity(MainActivity.class).setup();
        launch();
        TextView header = view(R.id.diagHeader);
        View content = view(R.id.diagContent);
        assertEquals(View.GONE, content.getVisibility());
        // Opening the section turns the header's arrow to ▼, and the open state is kept for the
        // next launch.
        header.performClick();
        assertEquals(View.VISIBLE, content.getVisibility());
        assertTrue(header.getText().toString().startsWith("▼"));

        launch();
        assertEquals(View.VISIBLE, view(R.id.diagContent).getVisibility());
        // Engine info begins with the engine name and ends with the UA, with the device and
        // Android lines between them.
        String info = ((TextView) view(R.id.txtEngineStatus)).getText().toString();
        assertTrue(info.startsWith("Engine: Crosswalk"));
        assertTrue(info.contains("Device: " + Build.MANUFACTURER + " " + Build.MODEL));
        assertTrue(info.contains("Android: " + Build.VERSION.RELEASE));
        assertTrue(info.endsWith("UA: " + LegacyWebInfo.getUA()));
        view(R.id.diagHeader).performClick();
        assertEquals(View.GONE, view(R.id.diagContent).getVisibility());
    }

    /**
     * System Settings opens the platform's settings screen; Close finishes the activity.
     */
    @Test public void systemSettingsAndClose() {
        launch();
        view(R.id.btnSystemSettings).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        view(R.id.btnClose).performClick();
        assertTrue(activity.isFinishing());
    }
}
