/*
 * Application subclass whose startup only logs one info line under the MORBITDIAG tag.
 */
package com.dorvirex.doorpanel.legacy;

import android.app.Application;
import android.util.Log;

public class LegacyApp extends Application {
    private static final String LOG = "MORBITDIAG";

    @Override public void onCreate() {
        super.onCreate();
        Log.i(LOG, "LegacyApp started.");
    }
}
