/*
 * Android API level checks: true when the device runs at least API 23 (M), 26 (O) or 31 (S).
 */
package com.velsadex.slib.android;

import android.os.Build;

public class SBuild {
    public static boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }
}
