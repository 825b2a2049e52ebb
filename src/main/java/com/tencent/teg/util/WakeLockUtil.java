/*
 * Keeps one partial wake lock for each tag in a shared map. Both methods hold the class lock, so
 * an acquire and a release never interleave.
 */
package com.tencent.teg.util;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Partial wake locks by tag: one lock a tag, held from acquire to release.
 */
public final class WakeLockUtil {
    private static final Map<String, PowerManager.WakeLock> LOCKS = new HashMap<String, PowerManager.WakeLock>();

    private WakeLockUtil() {
    }

    public static synchronized void acquire(Context context, String tag) {
        if (context == null) {
            // A null context does nothing.
            return;
        }
        PowerManager.WakeLock lock = LOCKS.get(tag);
        // A lock that is no longer held is replaced, so each acquire after a release gets a fresh
        // one.
        if (lock == null || !lock.isHeld()) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
            // Not reference counted, so two acquires are undone by one release.
            lock.setReferenceCounted(false);
            LOCKS.put(tag, lock);
        }
        lock.acquire();
    }

    public static synchronized void release(String tag) {
        PowerManager.WakeLock lock = LOCKS.get(tag);
        // Releasing an unknown or unheld tag does nothing.
        if (lock != null && lock.isHeld()) {
            lock.release();
        }
    }
}
