package com.velsadex.slib.calendar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A depoch is a day number: the days from 1970-01-01 to a local calendar date.
 */
public class STimestamp {
    private static final int DEP_NULL = Integer.MIN_VALUE;
    private static final long MS_PER_DAY = 24L * 60 * 60 * 1000;
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    public static int depNull() {
        return DEP_NULL;
    }

    public static boolean isDepNull(int depoch) {
        return depoch == DEP_NULL;
    }

    public static long NULL() {
        return 0;
    }

    /**
     * Today in local time.
     */
    public static int getDepoch() {
        Calendar c = Calendar.getInstance();
        return getDepoch(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * month is 1 to 12. A date that does not exist gives depNull().
     */
    public static int getDepoch(int year, int month, int day) {
        if (month < 1 || month > 12 || day < 1) return DEP_NULL;
        Calendar c = utcDay(year, month, 1);
        if (day > c.getActualMaximum(Calendar.DAY_OF_MONTH)) return DEP_NULL;
        c.set(Calendar.DAY_OF_MONTH, day);
        return (int) Math.floorDiv(c.getTimeInMillis(), MS_PER_DAY);
    }

    /**
     * Now, in seconds since the epoch.
     */
    public static long getCurEpoch() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * The date in the default locale, followed by the weekday. There is no festival table in this
     * library, so isFestival changes nothing.
     */
    public static String getDepochDateString(int depoch, boolean isFestival) {
        if (isDepNull(depoch)) return "";
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
        df.setTimeZone(UTC);
        Date date = new Date(depoch * MS_PER_DAY);
        SimpleDateFormat wf = new SimpleDateFormat("EEE");
        wf.setTimeZone(UTC);
        return df.format(date) + " " + wf.format(date);
    }

    /**
     * A calendar on the given depoch, in UTC so that fields read back the same date.
     */
    public static Calendar toCalendar(int depoch) {
        Calendar c = new GregorianCalendar(UTC);
        c.setTimeInMillis(depoch * MS_PER_DAY);
        return c;
    }

    private static Calendar utcDay(int year, int month, int day) {
        Calendar c = new GregorianCalendar(UTC);
        c.clear();
        c.set(year, month - 1, day);
        return c;
    }
}
