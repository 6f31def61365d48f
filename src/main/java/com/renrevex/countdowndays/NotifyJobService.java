/*
 * Schedules this job service through the inherited schedule helper under one fixed job id, handing
 * on the caller's event handler.
 */
package com.renrevex.countdowndays;

import android.content.Context;

import com.velsadex.slib.android.SJobServiceBase;

public class NotifyJobService extends SJobServiceBase {
    private static final String TAG = "NotifyJobService";
    private static final boolean DEBUG = false;

    private static final int NOTIFY_JOB_ID = 20002;

    public static boolean schedule(Context context, EventHandler eventHandler) {
        return schedule(context, NOTIFY_JOB_ID, NotifyJobService.class, eventHandler);
    }

    private static void log(String s) {
    }
}
