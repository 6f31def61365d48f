/*
 * Robolectric tests for how Record turns a target day into counts and unit labels. showDays fills
 * six text views for each pattern (days, weeks, months, years) and each method (countdown or count
 * up), and makeWidgetData does the same for widgets. Further tests cover calcDaysLeft, the date
 * string, encode/decode, the copy constructor and the widget JSON round trips. setUp loads
 * Configs, turns count-from-one off, and stores today's day number; every record is placed
 * relative to that number.
 */
package com.renrevex.countdowndays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.calendar.STimestamp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    private Context ctx;
    private int today;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        Configs.load(ctx);
        // Count-from-one is a shared setting, so each test starts with it off; some tests then
        // switch it on.
        Configs.setCountFromOne(false);
        today = STimestamp.getDepoch();
    }

    /**
     * Builds an unsaved record titled "Trip" with the given day, method and pattern.
     */
    private static Record record(int depoch, int method, int pattern) {
        Record r = new Record();
        r.title = "Trip";
        r.depoch = depoch;
        r.method = method;
        r.pattern = pattern;
        return r;
    }

    /** n1, n2, n3, u1, u2, u3 as shown; a hidden view reads "-". */
    private String[] show(Record r, int place) {
        TextView[] v = new TextView[6];
        for (int i = 0; i < v.length; i++) v[i] = new TextView(ctx);
        r.showDays(place, v[0], v[1], v[2], v[3], v[4], v[5], null);
        String[] s = new String[7];
        for (int i = 0; i < v.length; i++) s[i] = v[i].getVisibility() == View.VISIBLE ? v[i].getText().toString() : "-";
        // A seventh slot holds the u3 view's background colour in hex, so unit colours can be
        // compared with the drawable resources through color().
        s[6] = Integer.toHexString(((GradientDrawable) v[5].getBackground()).getColor().getDefaultColor());
        return s;
    }

    private String color(int res) {
        // Gives the hex fill colour of a drawable resource, in the same form as show's seventh
        // slot.
        GradientDrawable d = (GradientDrawable) ContextCompat.getDrawable(ctx, res);
        return Integer.toHexString(d.getColor().getDefaultColor());
    }

    /** The first day of the month n months before this one, and today's day of month. */
    private int[] monthsBack(int n) {
        Calendar c = Calendar.getInstance();
        int dom = c.get(Calendar.DAY_OF_MONTH);
        // Pinning the result to day 1 makes the leftover days beyond whole months equal to today's
        // day of month minus one. The + 1 converts Calendar's 0-based month.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -n);
        return new int[]{STimestamp.getDepoch(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, 1), dom};
    }

    @Test
    public void daysPatternAheadTodayAndPassed() {
        // Five days ahead shows "5" with "days to go" in the later colour. One day past shows the
        // singular "day ago", and today shows "0" with "days", both in the ago colour.
        String[] s = show(record(today + 5, Record.METHOD_COUNTDOWN, Record.PATTERN_DAYS), Record.PLACE_SINGLE_PAGE);
        assertEquals("[5, -, -, -, -, days to go, " + color(R.drawable.xml_unit_later) + "]", Arrays.toString(s));

        s = show(record(today - 1, Record.METHOD_COUNTDOWN, Record.PATTERN_DAYS), Record.PLACE_NORMAL_ITEM);
        assertEquals("[1, -, -, -, -, day ago, " + color(R.drawable.xml_unit_ago) + "]", Arrays.toString(s));

        s = show(record(today, Record.METHOD_COUNTDOWN, Record.PATTERN_DAYS), Record.PLACE_TOP_ITEM);
        assertEquals("[0, -, -, -, -, days, " + color(R.drawable.xml_unit_ago) + "]", Arrays.toString(s));
    }

    @Test
    public void countFromOneAddsTheDayOnlyWhenCountingUp() {
        Configs.setCountFromOne(true);
        // With count-from-one on, a count up from 10 days back shows 11 in the days colour, while
        // a countdown 10 days ahead still shows 10.
        String[] s = show(record(today - 10, Record.METHOD_COUNT_UP, Record.PATTERN_DAYS), Record.PLACE_SINGLE_PAGE);
        assertEquals("[11, -, -, -, -, days, " + color(R.drawable.xml_unit_days) + "]", Arrays.toString(s));

        s = show(record(today + 10, Record.METHOD_COUNTDOWN, Record.PATTERN_DAYS), Record.PLACE_SINGLE_PAGE);
        assertEquals("10", s[0]);
    }

    @Test
    public void weeksShowTheRemainderAsDays() {
        // 17 days in the weeks pattern becomes 2 weeks and 3 days: n1 2, n2 3, u1 "weeks and ", u3
        // "days to go".
        String[] s = show(record(today + 17, Record.METHOD_COUNTDOWN, Record.PATTERN_WEEKS), Record.PLACE_SINGLE_PAGE);
        assertEquals("[2, 3, -, weeks and , -, days to go]", Arrays.toString(Arrays.copyOf(s, 6)));
    }

    @Test
    public void monthsFoldYearsAndYearsSplitThem() {
        // Fourteen months back, the months pattern keeps 14 months instead of folding them into a
        // year. The leftover days are today's day of month minus one; on the 20th, for example,
        // that is 19.
        int[] back = monthsBack(14);
        String days = Integer.toString(back[1] - 1);
        String[] s = show(record(back[0], Record.METHOD_COUNT_UP, Record.PATTERN_MONTHS), Record.PLACE_NORMAL_ITEM);
        assertEquals("14", s[0]);
        assertEquals("months and ", s[3]);
        assertEquals(days, s[1]);

        // Twenty-six months back, the years pattern splits the gap into 2 years, 2 months and the
        // same leftover days. Because the countdown target has passed, the last unit ends in "
        // ago".
        back = monthsBack(26);
        s = show(record(back[0], Record.METHOD_COUNTDOWN, Record.PATTERN_YEARS), Record.PLACE_SINGLE_PAGE);
        assertEquals("[2, 2, " + days + ", years, , months and ]", Arrays.toString(Arrays.copyOf(s, 5)));
        assertTrue(s[5].endsWith(" ago"));
    }

    @Test
    public void widgetDataFollowsThePattern() {
        // For widgets, the same 17-day weeks case gives n1 2, n2 3 and u3t 1. A 3-day count up in
        // the notify window leaves n2 empty and gives u3t 0, and a null day leaves n1 null.
        Record.WidgetData wd = Record.makeWidgetData(Record.PLACE_WIDGET_BLOCK, ctx, today + 17, Record.METHOD_COUNTDOWN, Record.PATTERN_WEEKS);
        assertEquals("2|3|weeks and |days to go|1", wd.n1 + "|" + wd.n2 + "|" + wd.u1 + "|" + wd.u3 + "|" + wd.u3t);

        wd = Record.makeWidgetData(Record.PLACE_NOTIFY_WINDOW, ctx, today - 3, Record.METHOD_COUNT_UP, Record.PATTERN_DAYS);
        assertEquals("3||days|0", wd.n1 + "|" + wd.n2 + "|" + wd.u3 + "|" + wd.u3t);

        wd = Record.makeWidgetData(Record.PLACE_NORMAL_ITEM, ctx, STimestamp.depNull(), Record.METHOD_COUNTDOWN, Record.PATTERN_MONTHS);
        assertNull(wd.n1);
    }

    @Test
    public void daysLeftForTheStandardWidget() {
        Record r = record(today + 4, Record.METHOD_COUNTDOWN, Record.PATTERN_DAYS);
        // calcDaysLeft runs before the getters, which read what it computed.
        r.calcDaysLeft();
        assertEquals("4", r.getDaysString(ctx));
        assertTrue(r.hasDaysLeft());

        r = record(today - 2, Record.METHOD_COUNT_UP, Record.PATTERN_DAYS);
        // A count up from 2 days back shows 3 with count-from-one on and reports no days left.
        // getDaysLeft(95, 100, true) gives 6, one more than the gap of 5.
        Configs.setCountFromOne(true);
        r.calcDaysLeft();
        assertEquals("3", r.getDaysString(ctx));
        assertFalse(r.hasDaysLeft());
        assertEquals(6, Record.getDaysLeft(95, 100, true));
    }

    @Test
    public void dateString() {
        Record r = record(STimestamp.getDepoch(2024, 3, 5), Record.METHOD_COUNTDOWN, Record.PATTERN_DAYS);
        // The date string uses the short month name, then the day, year and weekday; a null day
        // gives an empty string.
        assertEquals("Mar 5, 2024 Tue", r.getDateString(true));
        assertEquals("", record(STimestamp.depNull(), 0, 0).getDateString(true));
    }

    @Test
    public void encodeDecodeAndCopy() {
        Record r = record(today, Record.METHOD_COUNT_UP, Record.PATTERN_YEARS);
        r.id = 7;
        r.something = "note";
        r.atTop = true;
        r.imageUri = "content://pic/1";
        // Decoding an encoded record gives back the same encoding, including id, note, pin flag
        // and image URI, and the copy constructor keeps all of them too.
        Record back = new Record().decode(r.encode());
        assertEquals(r.encode(), back.encode());
        assertEquals(7, back.id);

        Record copy = new Record(back);
        assertEquals(r.encode(), copy.encode());
        // The imageId of a newly constructed record is accepted by imageIdAvailable.
        assertTrue(Record.imageIdAvailable(new Record().imageId));
    }

    @Test
    public void widgetJson() {
        Record r = record(today + 1, Record.METHOD_COUNTDOWN, Record.PATTERN_DAYS);
        r.imageId = 2;
        // With a built-in image, the widget JSON carries the title, count and bg 2, with no URI.
        // With imageId -1, it carries the record's imageUri instead, at degree 0.
        Record.WidgetData wd = Record.getWidgetData(r.getWidgetJson(ctx, Record.PLACE_WIDGET_BLOCK));
        assertEquals("Trip|1|2|null", wd.title + "|" + wd.n1 + "|" + wd.bg + "|" + wd.uri);

        r.imageId = -1;
        r.imageUri = "content://nowhere/1";
        wd = Record.getWidgetData(r.getWidgetJson(ctx, Record.PLACE_WIDGET_BLOCK));
        assertEquals("content://nowhere/1|0", wd.uri + "|" + wd.degree);

        // A two-record list yields two items, the second counting 4 days. A null list yields an
        // empty items array rather than failing.
        Record.WidgetListData wld = Record.getWidgetListData(Record.getWidgetListJson(ctx, Arrays.asList(r, record(today - 4, 0, 0))));
        assertEquals(2, wld.items.length);
        assertEquals("4", wld.items[1].n1);
        assertEquals(0, Record.getWidgetListData(Record.getWidgetListJson(ctx, null)).items.length);
    }
}
