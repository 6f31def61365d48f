/*
 * Converts dp to pixels with the system display density.
 */
package com.velsadex.slib.utils;

import android.content.res.Resources;

public class SScreen {
    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Rounded to the nearest pixel.
     */
    public static int dp2Px(int dp) {
        // Adding 0.5 before truncating rounds the value: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.
        return (int) (dpToPx(dp) + 0.5f);
    }
}
