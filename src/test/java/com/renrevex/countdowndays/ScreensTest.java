/*
 * End-to-end Robolectric tests of the main list, edit, view, share and settings screens on a fixed
 * 360×640 dp xhdpi display. Records are seeded through DataController.major(app), and stored reads
 * one back by id, idling the looper so the query callback runs. Activities are launched through
 * start, which idles after setup. Navigation is checked in two steps: open peeks at the host's
 * next started intent and launches it, and back later removes that intent and delivers the child's
 * result code and data to the host. The shared controller is closed after each test.
 */
package com.renrevex.countdowndays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.calendar.STimestamp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * At xhdpi one dp is two pixels, so the 65 dp row height used below is 130 px.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        DataController.close();
    }

    /**
     * Stores a record dated the given number of days from today; tests use the returned record's
     * id afterwards to open or query it.
     */
    private Record add(String title, int days, int type, boolean archived) {
        Record r = new Record();
        r.title = title;
        r.depoch = STimestamp.getDepoch() + days;
        r.type = type;
        r.archived = archived;
        DataController.major(app).addRecord(r, null);
        return r;
    }

    /**
     * The query's callback fills the one-slot array once idle() runs it, and the slot stays null
     * when no record has that id.
     */
    private Record stored(int id) {
        Record[] out = new Record[1];
        DataController.major(app).queryRecord(id, r -> out[0] = r);
        idle();
        return out[0];
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> ActivityController<T> start(Class<T> c, Intent it) {
        ActivityController<T> ctl = Robolectric.buildActivity(c, it).setup();
        idle();
        return ctl;
    }

    private ActivityController<MainActivity> main() {
        // Grants the notification permission, then launches main with a launcher intent.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return start(MainActivity.class, Intent.makeMainActivity(new ComponentName(app, MainActivity.class)));
    }

    private ActivityController<ViewActivity> view(int id) {
        return start(ViewActivity.class, new Intent(app, ViewActivity.class).putExtra("EXTRA_ID", id));
    }

    private static <T extends Activity> T open(Activity host, Class<T> c) {
        // Only peeks, leaving the intent queued so back can take it with getNextStartedActivity.
        Intent it = shadowOf(host).peekNextStartedActivity();
        assertEquals(c.getName(), it.getComponent().getClassName());
        return start(c, it).get();
    }

    private static void back(Activity host, Activity child) {
        Intent it = shadowOf(host).getNextStartedActivity();
        // Delivers the child's result code and result intent to the host as the answer to its
        // queued start, then idles so the host's handling runs.
        shadowOf(host).receiveResult(it, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    private static List<TextView> all(View v, int id, List<TextView> out) {
        // Walks the tree depth first and keeps only shown views with the id, so texts lists just
        // what is on screen, in tree order.
        if (v.getId() == id && v.isShown()) out.add((TextView) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), id, out);
        return out;
    }

    private static String texts(Activity a, int id) {
        List<String> s = new ArrayList<>();
        for (TextView tv : all(a.getWindow().getDecorView(), id, new ArrayList<>())) s.add(tv.getText().toString());
        return String.join(",", s);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static void dlgClick(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    /**
     * Opens a row's list dialog and clicks an item by index. Tests pass Record constants here, so
     * the dialog order is expected to match them.
     */
    private static void choose(Activity a, int row, int item) {
        click(a, row);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
    }

    private static void tapEntry(ViewGroup g, String text) {
        // Clicks every child whose text matches exactly; each child is assumed to be a TextView.
        for (int i = 0; i < g.getChildCount(); i++) {
            if (((TextView) g.getChildAt(i)).getText().toString().equals(text)) g.getChildAt(i).performClick();
        }
        idle();
    }

    @Test
    public void mainListPinnedFirstOnTheBigCardOverItsBackground() {
        add("Later", 30, 1, false);
        // The pinned record comes first despite its later day; the rest follow by day, with Soon
        // at 5 days before Later at 30.
        DataController.major(app).bringToTop(add("Pinned", 60, 1, false), true, null);
        add("Soon", 5, 2, false);
        MainActivity a = main().get();
        assertEquals("All", texts(a, R.id.stv_main_title));
        assertEquals("Pinned,Soon,Later", texts(a, R.id.item_tv_title));
        assertNotNull(((ImageView) a.findViewById(R.id.iv_main_bg)).getDrawable());
        // three rows: the big card leaves room for four 65 dp rows
        View list = a.findViewById(R.id.slv_main_list);
        // The big card is the parent of the first shown note view. With three rows, its height is
        // the list height minus four 130 px rows; a 1000 px list, for example, gives 480.
        View big = (View) all(list, R.id.item_tv_note, new ArrayList<>()).get(0).getParent();
        assertEquals(list.getHeight() - 4 * 130, big.getLayoutParams().height);
        assertEquals("Pinned", ((TextView) big.findViewById(R.id.item_tv_title)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.tv_main_empty).getVisibility());
    }

    @Test
    public void singleRecordFillsTheList() {
        add("Only", 3, 1, false);
        MainActivity a = main().get();
        View list = a.findViewById(R.id.slv_main_list);
        View big = (View) all(list, R.id.item_tv_note, new ArrayList<>()).get(0).getParent();
        // With a single record, the card takes the list's whole height.
        assertEquals(list.getHeight(), big.getLayoutParams().height);
    }

    @Test
    public void emptyListPromptAddsARecordWithEveryField() {
        ActivityController<MainActivity> ctl = main();
        MainActivity a = ctl.get();
        click(a, R.id.tv_main_empty);
        EditActivity e = open(a, EditActivity.class);
        // Saving without a title puts an error on the title field and keeps the edit screen open.
        click(e, R.id.edt_save);
        assertNotNull(((EditText) e.findViewById(R.id.edt_title)).getError());
        assertFalse(e.isFinishing());

        ((EditText) e.findViewById(R.id.edt_title)).setText("Trip");
        ((EditText) e.findViewById(R.id.edt_note)).setText("Pack light");
        ((EditText) e.findViewById(R.id.edt_notify)).setText("3");
        click(e, R.id.edt_day);
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are 0-based, so 0 means January: the picked day is 15 January 1990.
        dp.updateDate(1990, 0, 15);
        dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(e, R.id.edt_method);
        // Picks the dialog's first option, which makes the method row read "Count: Count up".
        dlgClick(R.id.scm_dlg_tv_1);
        ShadowDialog.getLatestDialog().dismiss();
        choose(e, R.id.edt_pattern, Record.PATTERN_WEEKS);
        choose(e, R.id.edt_repeat, Record.REPEAT_YEARLY);
        choose(e, R.id.edt_type, 2);
        click(e, R.id.edt_bg_row);
        BgSelActivity bg = open(e, BgSelActivity.class);
        // The background grid's cells sit two levels down in the list; the sixth cell is clicked.
        ViewGroup box = (ViewGroup) ((ViewGroup) ((ViewGroup) bg.findViewById(R.id.slv_bgs_list)).getChildAt(0)).getChildAt(0);
        box.getChildAt(5).performClick();
        click(bg, R.id.sib_bgs_ok);
        back(e, bg);
        assertEquals("Count: Count up", texts(e, R.id.edt_method));

        click(e, R.id.edt_save);
        // A new record saved from the edit screen returns result code 5.
        assertEquals(5, shadowOf(e).getResultCode());
        Record r = stored(1);
        // the past yearly day moves on to its next one
        int y = Calendar.getInstance().get(Calendar.YEAR), next = STimestamp.getDepoch(y, 1, 15);
        if (next < STimestamp.getDepoch()) next = STimestamp.getDepoch(y + 1, 1, 15);
        // Checks, in order: title, note, notify days, day, method, pattern, repeat, type and image
        // id.
        assertEquals("Trip/Pack light/3/" + next + "/1/1/2/2/4", r.title + "/" + r.something + "/"
                + r.notifyDays + "/" + r.depoch + "/" + r.method + "/" + r.pattern + "/" + r.repeat + "/" + r.type + "/" + r.imageId);

        // After the edit result reaches main and main resumes, the list shows the new record.
        back(a, e);
        ctl.pause().resume();
        idle();
        assertEquals("Trip", texts(a, R.id.item_tv_title));
    }

    @Test
    public void typeBubbleFiltersAndOpensTheArchivedList() {
        add("Life one", 3, 1, false);
        add("Work one", 4, 2, false);
        add("Old", -3, 2, true);
        MainActivity a = main().get();
        RecordTypesBubble bubble = a.findViewById(R.id.tpb_main_type_sel);
        // Tapping the title opens the type bubble; choosing Work closes it, renames the title and
        // filters the list to type 2. Switching to Holiday and back leaves a background drawable
        // on screen.
        click(a, R.id.stv_main_title);
        assertTrue(bubble.isShowing());
        tapEntry(bubble, "Work");
        assertFalse(bubble.isShowing());
        assertEquals("Work", texts(a, R.id.stv_main_title));
        assertEquals("Work one", texts(a, R.id.item_tv_title));
        click(a, R.id.stv_main_title);
        tapEntry(bubble, "Holiday");
        click(a, R.id.stv_main_title);
        tapEntry(bubble, "Work");
        assertNotNull(((ImageView) a.findViewById(R.id.iv_main_bg)).getDrawable());

        click(a, R.id.stv_main_title);
        // The archived list hides the add button. Back then returns to the previous Work filter
        // and does not leave the screen.
        tapEntry(bubble, "Archived");
        assertEquals("Archived", texts(a, R.id.stv_main_title));
        assertEquals("Old", texts(a, R.id.item_tv_title));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.sib_main_add).getVisibility());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals("Work one", texts(a, R.id.item_tv_title));

        click(a, R.id.stv_main_title);
        tapEntry(bubble, "Archived");
        // While the archived list is shown, the settings button also returns to Work and starts no
        // activity.
        click(a, R.id.sib_main_setting);
        assertEquals("Work one", texts(a, R.id.item_tv_title));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void viewPinsThenLeavesAfterTheTipAndArchives() {
        Record r = add("Exam", 10, 1, false);
        ViewActivity v = view(r.id).get();
        assertEquals("Exam/10", texts(v, R.id.tv_view_title) + "/" + texts(v, R.id.tv_view_days1));
        // On an unpinned record, the left button pins it and shows a tip. After two seconds of
        // looper time the screen finishes with result code 1.
        click(v, R.id.sib_view_left);
        assertTrue(stored(r.id).atTop);
        assertEquals("Pinned to the top", texts(v, R.id.ttv_view_tip));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(v.isFinishing());
        assertEquals(1, shadowOf(v).getResultCode());

        v = view(r.id).get();
        ImageView left = v.findViewById(R.id.sib_view_left);
        // Reopened, the left button shows the un-top image, and the middle button archives the
        // record.
        assertEquals(R.drawable.img_un_top, shadowOf(left.getDrawable()).getCreatedFromResId());
        click(v, R.id.sib_view_middle);
        assertTrue(stored(r.id).archived);
        assertEquals("Archived", texts(v, R.id.ttv_view_tip));
    }

    @Test
    public void archivedRecordShowsDeleteAndDeletesOnlyAfterConfirming() {
        Record r = add("Done", -5, 1, true);
        ViewActivity v = view(r.id).get();
        // An archived record hides edit, the widget button and the count area. Its left button
        // opens a delete confirmation, where cancel keeps the record and OK deletes it with result
        // code 6.
        assertEquals(View.INVISIBLE, v.findViewById(R.id.sib_view_edit).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.sib_view_widget).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.lay_view_countdays).getVisibility());
        click(v, R.id.sib_view_left);
        dlgClick(com.velsadex.slib.R.id.slib_pw_btn_cancel);
        assertNotNull(stored(r.id));
        click(v, R.id.sib_view_left);
        dlgClick(com.velsadex.slib.R.id.slib_pw_btn_ok);
        assertNull(stored(r.id));
        assertEquals(6, shadowOf(v).getResultCode());
    }

    @Test
    public void editFromViewThenDeleteEndsBothWithSix() {
        Record r = add("Party", 8, 1, false);
        ActivityController<ViewActivity> ctl = view(r.id);
        ViewActivity v = ctl.get();
        // The view screen sets result code 3 as soon as it opens.
        assertEquals(3, shadowOf(v).getResultCode());
        click(v, R.id.sib_view_edit);
        EditActivity e = open(v, EditActivity.class);
        assertEquals("Party", texts(e, R.id.edt_title));
        ((EditText) e.findViewById(R.id.edt_title)).setText("Big party");
        click(e, R.id.edt_save);
        back(v, e);
        // Pausing and resuming after the edit result reloads the new title.
        ctl.pause().resume();
        idle();
        assertEquals("Big party", texts(v, R.id.tv_view_title));

        click(v, R.id.sib_view_edit);
        e = open(v, EditActivity.class);
        // Deleting from the edit screen gives result 6. Once that reaches the view screen, it
        // finishes with 6 as well.
        click(e, R.id.edt_delete);
        dlgClick(com.velsadex.slib.R.id.slib_pw_btn_ok);
        assertEquals(6, shadowOf(e).getResultCode());
        back(v, e);
        assertTrue(v.isFinishing());
        assertEquals(6, shadowOf(v).getResultCode());
        assertNull(stored(r.id));
    }

    @Test
    public void viewSharesAsTextAndOffersWidgets() {
        Record r = add("Wedding", 17, 1, false);
        // Saving the weeks pattern makes the shared count line read "2 weeks and 3 days to go" for
        // 17 days.
        r.pattern = Record.PATTERN_WEEKS;
        DataController.major(app).updateRecord(r, null);
        ViewActivity v = view(r.id).get();
        click(v, R.id.sib_view_widget);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        click(v, R.id.sib_view_share);
        ShareActivity s = open(v, ShareActivity.class);
        assertEquals("Wedding", texts(s, R.id.shr_title));
        click(s, R.id.shr_send);
        // Send starts a chooser wrapping an ACTION_SEND whose text is the title, the date string
        // and the count line, separated by newlines.
        Intent chooser = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Wedding\n" + r.getDateString(true) + "\n2 weeks and 3 days to go", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void settingsOptionsTakeEffectAndClearTheRedDot() {
        // A count-up record from 10 days back shows 10 while the red dot is visible. After turning
        // on count-from-one and the notification window in settings, a service notification is
        // posted. Back on main, the dot is hidden and the count is 11.
        Record r = add("Since", -10, 1, false);
        r.method = Record.METHOD_COUNT_UP;
        DataController.major(app).updateRecord(r, null);
        ActivityController<MainActivity> ctl = main();
        MainActivity a = ctl.get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.lay_main_red_dot).getVisibility());
        assertEquals("10", texts(a, R.id.item_tv_days1));
        click(a, R.id.sib_main_setting);
        SettingsActivity s = open(a, SettingsActivity.class);
        click(s, R.id.set_sw_count_one);
        click(s, R.id.set_sw_window);
        assertTrue(Configs.isCountFromOne() && Configs.isNotificationWindowOn());
        NotificationManager nm = s.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(nm).getNotification(SNotification.SERVICE_NOTIFICATION_ID));

        ctl.pause().resume();
        idle();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.lay_main_red_dot).getVisibility());
        assertEquals("11", texts(a, R.id.item_tv_days1));
    }
}
