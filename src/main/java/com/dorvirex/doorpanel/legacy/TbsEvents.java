/*
 * Static event hub that fans status and progress updates out to registered listeners, always
 * calling them on the main thread. The last status and progress are kept, and each new listener is
 * sent them right away. Updates can come from any thread; callbacks are only posted, never run
 * inline.
 */
package com.dorvirex.doorpanel.legacy;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

public final class TbsEvents {
    public interface Listener {
        void onStatusChanged(String status);
        void onProgress(int percent);
    }
    /**
     * Copy-on-write, so listeners can be added or removed while an update loop iterates over them.
     */
    private static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static volatile String lastStatus = "Idle";
    /**
     * -1 means no progress has been reported yet, and new listeners get no onProgress replay until
     * then.
     */
    private static volatile int lastProgress = -1;

    private TbsEvents() {}

    public static void postStatus(String status) {
        lastStatus = status == null ? "" : status;
        // The posted callback reads lastStatus when it runs, not when it was posted, so quick
        // successive updates can deliver the newest status more than once.
        for (final Listener l : listeners) main.post(() -> l.onStatusChanged(lastStatus));
    }
    public static void postProgress(int p) {
        lastProgress = p;
        for (final Listener l : listeners) main.post(() -> l.onProgress(lastProgress));
    }
    public static void addListener(Listener l) {
        if (l == null) return;
        listeners.addIfAbsent(l);
        // The replay is posted even when the listener was already registered, so adding it twice
        // repeats the callbacks without adding a duplicate entry.
        main.post(() -> { l.onStatusChanged(lastStatus); if (lastProgress >= 0) l.onProgress(lastProgress); });
    }
    /**
     * Callbacks already posted to the main thread still run after removal.
     */
    public static void removeListener(Listener l) { listeners.remove(l); }
    public static String getLastStatus() { return lastStatus; }
    public static int getLastProgress() { return lastProgress; }
}
