/*
 * Looks up the system AlarmManager from the given context's services and casts it; nothing is
 * cached.
 */
package com.tencent.teg.util;

import android.app.AlarmManager;
import android.content.Context;

/**
 * Gives the system's AlarmManager.
 */
public final class UalarmManager {

    private UalarmManager() {
    }

    public static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
