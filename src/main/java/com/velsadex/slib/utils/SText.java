package com.velsadex.slib.utils;

import android.content.res.Resources;

import com.velsadex.slib.R;
import com.velsadex.slib.info.SAppInfo;

/**
 * Numbers and time unit words for the day counts, in the app's language.
 */
public class SText {
    public static String getNumberString(int number, String lang) {
        return Integer.toString(number);
    }

    public static String getDayUnitFromNumber(int number) {
        return unit(R.plurals.slib_unit_day, number);
    }

    public static String getWeekUnitFromNumber(int number) {
        return unit(R.plurals.slib_unit_week, number);
    }

    public static String getMonthUnitFromNumber(int number) {
        return unit(R.plurals.slib_unit_month, number);
    }

    public static String getYearUnitFromNumber(int number) {
        return unit(R.plurals.slib_unit_year, number);
    }

    /**
     * What follows a unit word before the next number: the last one before the days, or one
     * before another unit.
     */
    public static String timeUnitSeparator(boolean beforeLast) {
        Resources res = SAppInfo.getContext().getResources();
        return res.getString(beforeLast ? R.string.slib_unit_separator_last : R.string.slib_unit_separator);
    }

    private static String unit(int pluralsRes, int number) {
        return SAppInfo.getContext().getResources().getQuantityString(pluralsRes, number);
    }
}
