package com.velsadex.slib.calendar;

import java.util.Calendar;

/**
 * Years, months and days between two depochs, whichever comes first. Whole months are counted
 * from the earlier day; where that day is missing in a month, the month's last day stands in.
 */
public class STimeDiff {
    public int years;
    public int months;
    public int days;

    /**
     * countFromOne counts the later day itself too. Null when either day is depNull.
     */
    public static STimeDiff calc(int a, int b, boolean countFromOne) {
        if (STimestamp.isDepNull(a) || STimestamp.isDepNull(b)) return null;
        int from = Math.min(a, b);
        int to = Math.max(a, b) + (countFromOne ? 1 : 0);

        Calendar f = STimestamp.toCalendar(from);
        Calendar t = STimestamp.toCalendar(to);
        int n = (t.get(Calendar.YEAR) - f.get(Calendar.YEAR)) * 12 + t.get(Calendar.MONTH) - f.get(Calendar.MONTH);
        if (addMonths(from, n) > to) n -= 1;

        STimeDiff diff = new STimeDiff();
        diff.years = n / 12;
        diff.months = n % 12;
        diff.days = to - addMonths(from, n);
        return diff;
    }

    private static int addMonths(int depoch, int n) {
        Calendar c = STimestamp.toCalendar(depoch);
        // Calendar keeps the day of month, or takes the month's last day where it is missing.
        c.add(Calendar.MONTH, n);
        return STimestamp.getDepoch(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }
}
