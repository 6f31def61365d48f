/*
 * start() keeps the application context and hands AlarmManager a broadcast PendingIntent. stop()
 * rebuilds an equal PendingIntent from that kept context to cancel the pending alarm, and does
 * nothing before any start().
 */
package com.velsadex.slib.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * An alarm at the next whole minute that broadcasts ACTION_MINUTE_TICK to this app; start again
 * on each tick to keep it going.
 */
public class SAlarmService {
    public static final String ACTION_MINUTE_TICK = "com.velsadex.slib.ACTION_MINUTE_TICK";

    private Context mContext;

    public void start(Context context) {
        mContext = context.getApplicationContext();
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // The time is rounded down to the current minute and one minute is added: at 125,000 ms
        // this gives 2 + 1 = 3, so 180,000 ms. At exactly 120,000 ms it also gives 180,000, never
        // the present moment.
        long at = (System.currentTimeMillis() / 60000 + 1) * 60000;
        PendingIntent pi = pendingIntent(mContext);
        // From Android 12, exact alarms throw SecurityException without the exact-alarm
        // permission, so the inexact alarm is used there and may fire late. The idle-allowing
        // calls exist from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms())
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        else
            am.setExact(AlarmManager.RTC_WAKEUP, at, pi);
    }

    public void stop() {
        if (mContext == null)
            return;
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent(mContext));
    }

    private static PendingIntent pendingIntent(Context context) {
        // The same action, package and request code 0 make stop() match this PendingIntent.
        // FLAG_IMMUTABLE is required from Android 12.
        Intent it = new Intent(ACTION_MINUTE_TICK).setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
