/*
 * Stand-in for the embedded web engine's preferences (no registry serves the engine). Values are
 * kept here and applied by XWalkView when a view is made.
 */
package org.xwalk.core;

import java.util.HashMap;
import java.util.Map;

public class XWalkPreferences {
    private static final Map<String, Boolean> values = new HashMap<>();

    public static synchronized void setValue(String key, boolean enabled) {
        values.put(key, enabled);
    }

    static synchronized boolean getValue(String key) {
        return Boolean.TRUE.equals(values.get(key));
    }
}
