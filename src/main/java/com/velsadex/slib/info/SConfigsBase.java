/*
 * Library settings kept in the private "configs" SharedPreferences, each under the name of a CFG
 * constant. load must run first: it hands the context to SAppInfo and opens sSp, which every
 * getter and setter here, and subclass code, reads directly. Writes use apply, so they return
 * before the data reaches disk.
 */
package com.velsadex.slib.info;

import android.content.Context;
import android.content.SharedPreferences;

import com.velsadex.slib.utils.SEncryption;

/**
 * The library's options over sSp, which subclasses share for their own keys.
 */
public class SConfigsBase {
    private static final String TAG = "SConfigsBase";
    private static final boolean DEBUG = false;

    private static final String PREFS_NAME = "configs";

    /**
     * Null until load runs; any accessor called earlier fails on it.
     */
    protected static SharedPreferences sSp;

    /**
     * Default of the notification window option until the user sets it.
     */
    public static boolean sDefNotificationWindowOn = true;

    private enum CFG {
        SLIB_NOTIFICATION_WINDOW_ON,
        SLIB_FOREGROUND_NOTIFY_ENABLED,
        SLIB_PASSWORD,
        SLIB_PARAMS_LAST_SYNC_TIMESTAMP,
        SLIB_LAST_VERSION_CODE,
        SLIB_RED_DOT_SEEN,
    }

    public static void load(Context context) {
        SAppInfo.setContext(context);
        sSp = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isNotificationWindowOn() {
        return sSp.getBoolean(CFG.SLIB_NOTIFICATION_WINDOW_ON.toString(), sDefNotificationWindowOn);
    }

    public static void setNotificationWindowOn(boolean value) {
        sSp.edit().putBoolean(CFG.SLIB_NOTIFICATION_WINDOW_ON.toString(), value).apply();
    }

    public static void setForegroundNotifyEnabled(boolean value) {
        sSp.edit().putBoolean(CFG.SLIB_FOREGROUND_NOTIFY_ENABLED.toString(), value).apply();
    }

    /**
     * True while a password is set.
     */
    public static boolean needPasswordProtection() {
        // Only the stored form is checked: setPassword writes "" for an empty password, so an
        // empty entry means no password.
        return !sSp.getString(CFG.SLIB_PASSWORD.toString(), "").isEmpty();
    }

    /**
     * Stores the MD5 of password; an empty one clears it.
     */
    public static void setPassword(String password) {
        // The password itself is not stored; only its MD5 text, which checkPassword compares
        // against.
        sSp.edit().putString(CFG.SLIB_PASSWORD.toString(), password.isEmpty() ? "" : SEncryption.md5(password)).apply();
    }

    public static boolean checkPassword(String password) {
        // Hashes the input the same way setPassword does and compares it with the stored text.
        return SEncryption.md5(password).equals(sSp.getString(CFG.SLIB_PASSWORD.toString(), ""));
    }

    public static void setParamsLastSyncTimestamp(long value) {
        sSp.edit().putLong(CFG.SLIB_PARAMS_LAST_SYNC_TIMESTAMP.toString(), value).apply();
    }

    public static int getLastVersionCode() {
        return sSp.getInt(CFG.SLIB_LAST_VERSION_CODE.toString(), 0);
    }

    public static void setLastVersionCode(int value) {
        sSp.edit().putInt(CFG.SLIB_LAST_VERSION_CODE.toString(), value).apply();
    }

    /**
     * The mask bits of red-dot menu id that the user has seen.
     */
    public static int getRedDotSeen(int id) {
        // Each menu id gets its own key, the CFG name followed by the id; for example, id 3 reads
        // SLIB_RED_DOT_SEEN3, and an id never written reads 0.
        return sSp.getInt(CFG.SLIB_RED_DOT_SEEN.toString() + id, 0);
    }

    public static void setRedDotSeen(int id, int value) {
        sSp.edit().putInt(CFG.SLIB_RED_DOT_SEEN.toString() + id, value).apply();
    }
}
