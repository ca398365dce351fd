package com.dorvirex.doorpanel.legacy;

import android.content.Context;

/**
 * Helpers for clearing stored web data.
 */
public final class WebDataTools {

    /**
     * Private constructor keeps this static-only helper class from being instantiated.
     */
    private WebDataTools() {}

    public static void clearAll(Context context) {
        // Currently does nothing.
    }
}
