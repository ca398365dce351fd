/*
 * Process-wide holder for one user-agent string; getUA returns null until setUA runs.
 */
package com.dorvirex.doorpanel.legacy;

public final class LegacyWebInfo {
    private static String UA;

    private LegacyWebInfo() {}

    public static void setUA(String ua) {
        UA = ua;
    }

    public static String getUA() {
        return UA;
    }
}
