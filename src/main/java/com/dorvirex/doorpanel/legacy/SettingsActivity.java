/*
 * Full-screen settings screen for the door panel, with a panel ID field, an LED on/off switch, an
 * LED test button, device and web-engine info, and a collapsible diagnostics section. Views are
 * looked up by resource name, so each one may be null and every use checks for that. The Crosswalk
 * class probe runs before any listener is attached; without it, only a blocking exit dialog
 * appears. The ID, the LED switch state and whether diagnostics are expanded all persist in one
 * private SharedPreferences file. LED frames go through SICPClient on new threads so the UI thread
 * never waits on the socket.
 */
package com.dorvirex.doorpanel.legacy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class SettingsActivity extends Activity {
    private static final String PREFS = "legacy_prefs";
    private static final String KEY_ID = "doorpanel_id";
    private static final String KEY_LED_ON = "led_status_onoff";
    private static final String KEY_DIAG_EXPANDED = "diag_expanded";

    private EditText idInput;
    private Switch ledSwitch;
    private TextView ledStateText;
    private Button btnSave, btnSystem, btnClose, btnTestLeds;
    private TextView txtAppVersion, txtIpAddress;
    private TextView diagHeader, txtDiag;
    private LinearLayout diagContent;
    /**
     * Mirrors the persisted KEY_DIAG_EXPANDED value; the header click flips it and writes it back.
     */
    private boolean diagExpanded = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen stays on while this activity is shown, and the status bar is hidden.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_settings);

        idInput      = findViewById(id("editDoorPanelId"));
        ledSwitch    = findViewById(id("switchLed"));
        ledStateText = findViewById(id("txtLedState"));
        btnSave      = findViewById(id("btnSave"));
        btnSystem    = findViewById(id("btnSystemSettings"));
        btnClose     = findViewById(id("btnClose"));
        btnTestLeds  = findViewById(id("btnTestLeds"));
        txtAppVersion= findViewById(id("txtAppVersion"));
        txtIpAddress = findViewById(id("txtIpAddress"));
        diagHeader   = findViewById(id("diagHeader"));
        diagContent  = findViewById(id("diagContent"));
        // Falls back to the txtX5Status view when txtEngineStatus does not exist; with neither,
        // diagnostics text is never set.
        int tvId = id("txtEngineStatus");
        if (tvId == 0) tvId = id("txtX5Status");
        txtDiag = (tvId != 0) ? findViewById(tvId) : null;

        // The early return leaves every button unwired and the info fields unfilled, so the
        // dialog's Exit button is the only way out.
        if (!isCrosswalkAvailable()) {
            showFatalEngineMissingDialog();
            return;
        }

        diagExpanded = getPrefs().getBoolean(KEY_DIAG_EXPANDED, false);
        setDiagExpanded(diagExpanded);
        if (diagHeader != null) {
            diagHeader.setOnClickListener(v -> {
                diagExpanded = !diagExpanded;
                setDiagExpanded(diagExpanded);
                getPrefs().edit().putBoolean(KEY_DIAG_EXPANDED, diagExpanded).apply();
            });
        }

        if (idInput != null) {
            idInput.setInputType(InputType.TYPE_CLASS_TEXT);
            // IDs are capped at 64 characters as typed; longer pasted text is cut to 64.
            idInput.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(64) });
            String saved = getPrefs().getString(KEY_ID, "");
            if (!TextUtils.isEmpty(saved)) idInput.setText(saved);
        }

        // The LED switch defaults to on when nothing has been saved yet.
        boolean ledOn = getPrefs().getBoolean(KEY_LED_ON, true);
        if (ledSwitch != null) {
            ledSwitch.setChecked(ledOn);
            if (ledStateText != null) ledStateText.setText(ledOn ? "LEDs: ON" : "LEDs: OFF");
            // The listener is attached after setChecked, so restoring the saved state neither
            // rewrites the preference nor sends an OFF frame.
            ledSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                getPrefs().edit().putBoolean(KEY_LED_ON, isChecked).apply();
                if (ledStateText != null) ledStateText.setText(isChecked ? "LEDs: ON" : "LEDs: OFF");
                // Only switching off sends a frame; switching on stores the flag and leaves the
                // LEDs as they are.
                if (!isChecked) new Thread(() -> SICPClient.send(SICPCommands.OFF)).start();
            });
        } else {
            if (ledStateText != null) ledStateText.setText(ledOn ? "LEDs: ON" : "LEDs: OFF");
        }

        if (btnSave != null) {
            btnSave.setOnClickListener(v -> {
                if (idInput == null) { Toast.makeText(this, "Unexpected error: missing ID input", Toast.LENGTH_SHORT).show(); return; }
                String id = idInput.getText().toString().trim();
                // The ID is trimmed first, so input of only spaces shows the field error and saves
                // nothing.
                if (TextUtils.isEmpty(id)) { idInput.setError("Please enter a valid Door Panel ID"); return; }
                getPrefs().edit().putString(KEY_ID, id).apply();
                Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();
                finish();
            });
        }
        if (btnSystem != null) {
            btnSystem.setOnClickListener(v -> {
                // The exception is swallowed, so if no activity handles system settings the tap
                // does nothing.
                try { startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
                catch (Exception ignore) {}
            });
        }
        if (btnClose != null) btnClose.setOnClickListener(v -> finish());

        if (btnTestLeds != null) {
            btnTestLeds.setOnClickListener(v -> {
                // The guard only applies when the switch exists; without a switch the test always
                // runs.
                if (ledSwitch != null && !ledSwitch.isChecked()) {
                    Toast.makeText(this, "Turn LEDs ON first", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Runs red, then green, then off, with 600 ms between sends; each send opens its
                // own connection and its result is ignored, so the sequence takes at least 1.2 s
                // even when the service is unreachable.
                new Thread(() -> {
                    try {
                        SICPClient.send(SICPCommands.RED);   Thread.sleep(600);
                        SICPClient.send(SICPCommands.GREEN); Thread.sleep(600);
                        SICPClient.send(SICPCommands.OFF);
                    } catch (InterruptedException ignore) {}
                }).start();
            });
        }

        // onResume runs right after onCreate, so on first show this info is filled twice.
        refreshDeviceInfo();
        refreshEngineInfo();
    }

    /**
     * Checks for the engine again and refreshes the version, IP and diagnostics each time the
     * screen returns to the foreground. Without the engine, onCreate's exit dialog stays up.
     */
    @Override protected void onResume() {
        super.onResume();
        if (!isCrosswalkAvailable()) {
            return;
        }
        refreshDeviceInfo();
        refreshEngineInfo();
    }

    /**
     * Refreshes the version and IP labels; a null IP shows the ip_not_available string.
     */
    private void refreshDeviceInfo() {
        if (txtAppVersion != null) txtAppVersion.setText(getAppVersion());
        if (txtIpAddress != null) {
            String ip = getDeviceIpAddress();
            txtIpAddress.setText(ip == null ? getString(R.string.ip_not_available) : ip);
        }
    }

    /**
     * Builds text such as "2.0 (7)" from the installed package's version name and code; "Unknown"
     * only if the package lookup fails.
     */
    private String getAppVersion() {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            return pi.versionName + " (" + pi.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            return "Unknown";
        }
    }

    /**
     * On API 23 and up, returns the first non-loopback IPv4 address of the active network.
     * Otherwise, or when that finds nothing or throws, it scans every interface that is up and not
     * loopback. Returns null when both stages fail; IPv6 addresses are never returned.
     */
    private String getDeviceIpAddress() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    Network active = cm.getActiveNetwork();
                    if (active != null) {
                        LinkProperties lp = cm.getLinkProperties(active);
                        if (lp != null) {
                            List<LinkAddress> addrs = lp.getLinkAddresses();
                            for (LinkAddress la : addrs) {
                                InetAddress a = la.getAddress();
                                if (a instanceof Inet4Address && !a.isLoopbackAddress()) return a.getHostAddress();
                            }
                        }
                    }
                }
            } catch (Exception ignore) {}
        }
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isLoopback() || !ni.isUp()) continue;
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                        String h = addr.getHostAddress();
                        if (h != null) return h;
                    }
                }
            }
        } catch (Exception ignore) {}
        return null;
    }

    /**
     * Catches Throwable so that linkage errors thrown while loading the class also count as the
     * engine being missing.
     */
    private boolean isCrosswalkAvailable() {
        try { Class.forName("org.xwalk.core.XWalkView"); return true; }
        catch (Throwable t) { return false; }
    }

    /**
     * Not cancelable, so back or an outside tap cannot dismiss it; Exit closes this activity.
     */
    private void showFatalEngineMissingDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Web Engine Missing")
                .setMessage("The embedded Crosswalk web engine wasn't found.\n\n" +
                        "Ensure the Crosswalk AAR is bundled (e.g. app/libs/xwalk_core_library-23.53.589.4.aar), " +
                        "and that required assets (e.g. res/raw/icudtl.dat) and the native library (lib/armeabi-v7a/libxwalkcore.so) are packaged in the APK.")
                .setCancelable(false)
                .setPositiveButton("Exit", (d, w) -> { d.dismiss(); finish(); })
                .show();
    }

    /**
     * Looks up the engine version by reflection, so a missing class or method leaves the "(version
     * helper not present)" text and a null result shows "(unknown)". The user agent shows "n/a"
     * until LegacyWebInfo.setUA has been called.
     */
    private void refreshEngineInfo() {
        String ver = "(version helper not present)";
        try {
            Class<?> c = Class.forName("org.xwalk.core.XWalkVersion");
            Method m = c.getMethod("getXWalkVersion");
            Object o = m.invoke(null);
            ver = (o != null) ? String.valueOf(o) : "(unknown)";
        } catch (Throwable ignore) {}
        String ua = LegacyWebInfo.getUA();
        String info =
                "Engine: Crosswalk " + ver + "\n" +
                        "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n" +
                        "Android: " + Build.VERSION.RELEASE + "\n" +
                        "UA: " + (ua == null ? "n/a" : ua);
        if (txtDiag != null) txtDiag.setText(info);
    }

    /**
     * Shows ▼ and the content when expanded, ▶ and hides the content (GONE) when collapsed.
     */
    private void setDiagExpanded(boolean expanded) {
        if (diagHeader != null) diagHeader.setText((expanded ? "▼ " : "▶ ") + "Web Engine Diagnostics");
        if (diagContent != null) diagContent.setVisibility(expanded ? View.VISIBLE : View.GONE);
    }

    /**
     * Every preference read and write in this screen goes through this one private file.
     */
    private SharedPreferences getPrefs() { return getSharedPreferences(PREFS, MODE_PRIVATE); }
    /**
     * Returns 0 when no id resource has that name, since getIdentifier returns 0 then, and also
     * when the lookup throws.
     */
    private int id(String name) {
        try { return getResources().getIdentifier(name, "id", getPackageName()); } catch (Throwable t) { return 0; }
    }
}
