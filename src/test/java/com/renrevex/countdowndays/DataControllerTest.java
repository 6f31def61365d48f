/*
 * Exercises the record controller returned by major(). It covers persistence across a close,
 * ordering and paging, archiving and deletion, repeat-day arithmetic, reminder rules, the ongoing
 * notification and widget checks. Queries answer through callbacks posted to the main looper, so
 * most reads idle it before asserting.
 */
package com.renrevex.countdowndays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.android.SWidgets;
import com.velsadex.slib.calendar.STimestamp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataControllerTest {
    private Application app;
    private DataController dc;
    /**
     * Day number of today, taken once when the test instance is built.
     */
    private final int today = STimestamp.getDepoch();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Configs.load(app);
        dc = DataController.major(app);
    }

    @After
    public void tearDown() {
        DataController.close();
    }

    private Record add(String title, int depoch) {
        Record r = new Record();
        r.title = title;
        r.depoch = depoch;
        dc.addRecord(r, null);
        return r;
    }

    /**
     * Joins the titles of one page, given by start and count, of records with a type and archive
     * state. An empty page gives an empty string.
     */
    private String titles(int type, boolean archived, int start, int count) {
        List<String> out = new ArrayList<>();
        dc.queryRecords(type, archived, start, count, l -> l.forEach(r -> out.add(r.title)));
        idle();
        return String.join(",", out);
    }

    private Record get(int id) {
        Record[] out = new Record[1];
        dc.queryRecord(id, r -> out[0] = r);
        idle();
        return out[0];
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recordsSurviveRestart() {
        Record r = add("Trip", today + 3);
        r.title = "Trip home";
        dc.updateRecord(r, null);
        // Closing and reopening shows that the update was stored. prepareData must report error 0
        // and one record.
        DataController.close();
        dc = DataController.major(app);
        int[] prepared = new int[2];
        dc.prepareData(app, (err, n) -> { prepared[0] = err; prepared[1] = n; });
        idle();
        assertEquals(0, prepared[0]);
        assertEquals(1, prepared[1]);
        Record back = get(r.id);
        assertEquals("Trip home", back.title);
        assertEquals(today + 3, back.depoch);
    }

    @Test
    public void listsPinnedFirstThenByDayPerTypeAndPaged() {
        add("A", today + 5);
        add("B", today - 2);
        Record c = add("C", today + 9);
        dc.bringToTop(c, true, null);
        Record d = add("D", today + 1);
        d.type = 2;
        dc.updateRecord(d, null);
        // C is pinned, so it leads, and the rest go by day: B at -2, D at +1, A at +5. Type 0
        // lists every type, type 2 lists only D, and a page at start 2 with count 2 gives D,A.
        assertEquals("C,B,D,A", titles(0, false, 0, 20));
        assertEquals("D", titles(2, false, 0, 20));
        assertEquals("D,A", titles(0, false, 2, 2));
        assertEquals("", titles(0, false, 4, 2));
        Record[] top = new Record[1];
        dc.queryTopRecord(0, false, r -> top[0] = r);
        idle();
        assertEquals("C", top[0].title);
        // D is the nearest day not yet past, chosen over pinned C and past B.
        assertEquals("D", dc.getRecentOngoingRecord().title);
    }

    @Test
    public void archiveDeleteAndViewCount() {
        Record a = add("A", today + 1);
        add("B", today + 2);
        boolean[] done = {false};
        dc.toggleArchive(a, () -> done[0] = true);
        idle();
        assertTrue(done[0]);
        assertEquals("B", titles(0, false, 0, 20));
        // An archived record leaves the normal list and shows up in the archive query. Its
        // archivedAt stays set until it is toggled back.
        assertEquals("A", titles(3, true, 0, 20));
        assertNotEquals(STimestamp.NULL(), get(a.id).archivedAt);
        dc.toggleArchive(a, null);
        assertEquals(STimestamp.NULL(), get(a.id).archivedAt);
        assertEquals("", titles(0, true, 0, 20));

        dc.addViewCount(a.id);
        dc.addViewCount(a.id);
        // Each view adds one to count.
        assertEquals(2, get(a.id).count);
        dc.delRecord(a, null);
        assertNull(get(a.id));
        assertEquals("B", titles(0, false, 0, 20));
    }

    @Test
    public void repeatingRecordsMoveToNextDayClampedToMonthEnd() {
        Record monthly = add("M", STimestamp.getDepoch(2023, 1, 31));
        monthly.repeat = Record.REPEAT_MONTHLY;
        monthly.notified = true;
        dc.updateRecord(monthly, null);
        Record once = add("O", STimestamp.getDepoch(2023, 1, 31));
        boolean[] done = {false};
        // Checked on Feb 10, the monthly record from Jan 31 moves to Feb 28, that month's last
        // day, and loses its notified flag. The one-off record keeps its day.
        dc.launchRptRcdsChecking(STimestamp.getDepoch(2023, 2, 10), () -> done[0] = true);
        idle();
        assertTrue(done[0]);
        assertEquals(STimestamp.getDepoch(2023, 2, 28), get(monthly.id).depoch);
        assertFalse(get(monthly.id).notified);
        assertEquals(STimestamp.getDepoch(2023, 1, 31), get(once.id).depoch);
    }

    @Test
    public void nextRepeatDayRules() {
        int jan31 = STimestamp.getDepoch(2024, 1, 31);
        // Monthly steps clamp to the month's end. In a leap year, Jan 31 gives Feb 29, and from
        // Apr 1 it gives Apr 30.
        assertEquals(STimestamp.getDepoch(2024, 2, 29), DataController.nextRepeatDay(jan31, Record.REPEAT_MONTHLY, jan31 + 1));
        assertEquals(STimestamp.getDepoch(2024, 4, 30), DataController.nextRepeatDay(jan31, Record.REPEAT_MONTHLY, STimestamp.getDepoch(2024, 4, 1)));
        int feb29 = STimestamp.getDepoch(2024, 2, 29);
        // Yearly from Feb 29 gives Feb 28 in a common year but Feb 29 again in the next leap year,
        // so each step clamps from the original day. A from-day equal to the day itself returns
        // that day unchanged.
        assertEquals(STimestamp.getDepoch(2025, 2, 28), DataController.nextRepeatDay(feb29, Record.REPEAT_YEARLY, feb29 + 1));
        assertEquals(STimestamp.getDepoch(2028, 2, 29), DataController.nextRepeatDay(feb29, Record.REPEAT_YEARLY, STimestamp.getDepoch(2027, 3, 1)));
        assertEquals(feb29, DataController.nextRepeatDay(feb29, Record.REPEAT_YEARLY, feb29));
    }

    @Test
    public void remindersOncePerRecordWithinNotifyDays() {
        // Only R0 (3 days away, notice 3) and R2 (today, notice 1) qualify. R1 is one day beyond
        // its notice, R3 is past, R4 has notice 0, and archived X is skipped.
        int[] days = {3, 4, 0, -1, 2};
        int[] notifyDays = {3, 3, 1, 5, 0};
        List<Record> rs = new ArrayList<>();
        for (int i = 0; i < days.length; i++) {
            Record r = add("R" + i, today + days[i]);
            r.notifyDays = notifyDays[i];
            dc.updateRecord(r, null);
            rs.add(r);
        }
        Record archived = add("X", today + 1);
        archived.notifyDays = 3;
        dc.toggleArchive(archived, null);

        DataController.checkForNotification(app);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(2, shadowOf(nm).size());
        assertTrue(get(rs.get(0).id).notified);
        assertTrue(get(rs.get(2).id).notified);
        assertFalse(get(rs.get(1).id).notified);

        Record late = add("L", today + 1);
        late.notifyDays = 1;
        dc.updateRecord(late, null);
        DataController.checkForNotification(app);
        // A second check on the same day posts nothing, even for L, which qualifies. Rewinding the
        // last notify day lets the check run, and only L is new.
        assertEquals(2, shadowOf(nm).size());
        nm.cancelAll();
        Configs.setLastNotifyDepoch(today - 1);
        DataController.checkForNotification(app);
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void notificationWindowFollowsOption() {
        add("Exam", today + 4);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Configs.setNotificationWindowOn(true);
        DataController.updateServiceNotification(app);
        Notification n = shadowOf(nm).getNotification(SNotification.SERVICE_NOTIFICATION_ID);
        // With the option on, the service notification is posted as ongoing; turning it off
        // removes it.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Configs.setNotificationWindowOn(false);
        DataController.updateServiceNotification(app);
        assertNull(shadowOf(nm).getNotification(SNotification.SERVICE_NOTIFICATION_ID));
    }

    @Test
    public void recordTypesAndWidgetRecordCheck() {
        // There are six types, at indices 0 to 5; any index outside that range gives null.
        assertEquals("All", dc.getRecordType(0).name);
        assertEquals("Holiday", dc.getRecordType(5).name);
        assertFalse(dc.validTypeIndex(6));
        assertFalse(dc.validTypeIndex(-1));
        assertNull(dc.getRecordType(6));

        Record r = add("W", today);
        SWidgets.bind(app, 7, r.id, null);
        int[] got = new int[2];
        dc.chkRecordAvailable(7, null, (w, id) -> { got[0] = w; got[1] = id; });
        idle();
        // While widget 7's record exists, the check reports widget 0 and the record's id. After
        // deletion it reports widget 7 and id 0.
        assertEquals(0, got[0]);
        assertEquals(r.id, got[1]);
        dc.delRecord(r, null);
        dc.chkRecordAvailable(7, null, (w, id) -> { got[0] = w; got[1] = id; });
        idle();
        assertEquals(7, got[0]);
        assertEquals(0, got[1]);
    }
}
