/*
 * Robolectric tests of the home-screen widgets. setUp registers the three RecordWidgetProvider
 * item providers with the shadow AppWidgetManager. Each test adds records through DataController
 * and creates or binds widget ids. It then triggers an update, either through DataController's
 * update calls or through the app's screens, and drains the main looper. Last, it reads the texts
 * from the views Robolectric builds from each widget's latest RemoteViews. Together the tests
 * cover the nearest-record choice, day units, pinning from the view screen, binding by tap, and
 * updates after edits and deletes.
 */
package com.renrevex.countdowndays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrevex.countdowndays.RecordWidgetProvider.ItemBar;
import com.renrevex.countdowndays.RecordWidgetProvider.ItemBlk;
import com.renrevex.countdowndays.RecordWidgetProvider.ItemPic;
import com.velsadex.slib.android.SWidgets;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.info.SConfigsBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * JUnit builds a new instance for each test, so these fields, including today's day number,
     * are fresh in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager awm = shadowOf(AppWidgetManager.getInstance(app));
    private final int today = STimestamp.getDepoch();
    private DataController dc;

    @Before
    public void setUp() {
        Configs.load(app);
        dc = DataController.major(app);
        // Robolectric does not read widget providers from the manifest.
        for (Class<?> c : new Class<?>[]{ItemBar.class, ItemBlk.class, ItemPic.class}) {
            AppWidgetProviderInfo info = new AppWidgetProviderInfo();
            info.provider = new ComponentName(app, c);
            awm.addInstalledProvider(info);
            awm.addInstalledProvidersForProfile(null, info);
        }
    }

    @After
    public void tearDown() {
        DataController.close();
    }

    /**
     * Only title, day and method are set; pattern and imageId keep Record's defaults. The same
     * object is returned so a test can change it and pass it to updateRecord.
     */
    private Record add(String title, int depoch, int method) {
        Record r = new Record();
        r.title = title;
        r.depoch = depoch;
        r.method = method;
        dc.addRecord(r, null);
        return r;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getViewFor gives the view built from the widget's last RemoteViews. An id missing from that
     * layout makes this throw rather than return empty.
     */
    private String text(int widgetId, int viewId) {
        return ((TextView) awm.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    /** The standard widget's days and its shown units. */
    private String days(int w) {
        String s = text(w, R.id.wdg_std_tv_days);
        // The visible unit labels are appended in this fixed order (later, before, days), each
        // after one space.
        for (int id : new int[]{R.id.wdg_std_tv_unit_later, R.id.wdg_std_tv_unit_before, R.id.wdg_std_tv_unit_days})
            if (awm.getViewFor(w).findViewById(id).getVisibility() == View.VISIBLE) s += " " + text(w, id);
        return s;
    }

    /**
     * The click fires the pending intent the provider set on the body. getNextStartedActivity
     * removes that intent from the record of started activities and returns it, or null if none
     * started.
     */
    private Intent tap(int widgetId) {
        awm.getViewFor(widgetId).findViewById(R.id.wdg_std_lay_body).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /** As the launcher places a widget: bound to its provider, then updated. */
    private int place(int widgetId, Class<?> provider) {
        // Binding only ties the id to the provider; the view appears only after the update that
        // follows.
        awm.bindAppWidgetId(widgetId, new ComponentName(app, provider));
        DataController.updateWidgets(app);
        idle();
        return widgetId;
    }

    /**
     * With no records, the widget shows the no-record title. Then a record 30 days ahead is added
     * before one 3 days ahead. The widget still picks "Near", so the choice is made by distance,
     * not by the order of adding.
     */
    @Test
    public void standardWidgetShowsNearestOngoingRecord() {
        int std = awm.createWidget(StandardWidgetProvider.class, R.layout.widget_no_record);
        assertEquals(app.getString(R.string.widget_no_record), text(std, R.id.wdg_std_tv_title));

        add("Far", today + 30, Record.METHOD_COUNTDOWN);
        add("Near", today + 3, Record.METHOD_COUNTDOWN);
        DataController.updateAllWidgets(app);
        idle();
        assertEquals("Near", text(std, R.id.wdg_std_tv_title));
        assertEquals("3 days left", days(std));
        assertEquals(MainActivity.class.getName(), tap(std).getComponent().getClassName());
    }

    /**
     * A count-up record dated today is expected to read "0 days left". Moved 2 days ahead, the
     * same record reads "2 days".
     */
    @Test
    public void standardWidgetUnits() {
        Record r = add("Today", today, Record.METHOD_COUNT_UP);
        int std = awm.createWidget(StandardWidgetProvider.class, R.layout.widget_no_record);
        assertEquals("0 days left", days(std));

        r.depoch = today + 2;
        dc.updateRecord(r, null);
        DataController.updateAllWidgets(app);
        idle();
        assertEquals("2 days", days(std));
    }

    /**
     * The widget button on the view screen lists three widget kinds. The third entry is picked,
     * and the new id is then found among the ItemPic ids.
     */
    @Test
    public void pinRecordWidgetFromViewScreen() {
        awm.setRequestPinAppWidgetSupported(true);
        Record r = add("Trip", today + 10, Record.METHOD_COUNTDOWN);
        r.pattern = Record.PATTERN_WEEKS;
        r.imageId = 2;
        dc.updateRecord(r, null);
        ViewActivity va = Robolectric.buildActivity(ViewActivity.class,
                new Intent().putExtra("EXTRA_ID", r.id)).setup().get();
        idle();
        va.findViewById(R.id.sib_view_widget).performClick();
        ViewGroup list = ShadowDialog.getLatestDialog().findViewById(com.velsadex.slib.R.id.slib_wpd_lay_list);
        assertEquals(3, list.getChildCount());
        list.getChildAt(2).performClick();
        idle();

        int pic = AppWidgetManager.getInstance(app).getAppWidgetIds(new ComponentName(app, ItemPic.class))[0];
        assertEquals("Trip", text(pic, R.id.wdg_std_tv_title));
        assertEquals(r.getDateString(true), text(pic, R.id.wdg_rcd_tv_date));
        // With the weeks pattern, 10 days shows as 1 in n1 and 3 in n2: 10 = 1 week + 3 days.
        assertEquals("1", text(pic, R.id.wdg_rcd_tv_n1));
        assertEquals("3", text(pic, R.id.wdg_rcd_tv_n2));
        ImageView bg = awm.getViewFor(pic).findViewById(R.id.wdg_rcd_iv_bg);
        // An imageId of 2 is expected to give the bg_03 drawable as the background.
        assertEquals(R.drawable.bg_03, shadowOf(bg.getDrawable()).getCreatedFromResId());
    }

    /**
     * Widget 7 starts with no record bound, so it shows the tap-to-bind title. Its tap intent
     * opens MainActivity, which shows a bind dialog. Pressing OK binds the only record, "Exam", 5
     * days ahead. After that, the same tap makes MainActivity start ViewActivity.
     */
    @Test
    public void launcherWidgetIsBoundThroughTheApp() {
        add("Exam", today + 5, Record.METHOD_COUNTDOWN);
        int blk = place(7, ItemBlk.class);
        assertEquals(app.getString(R.string.widget_tap_to_bind), text(blk, R.id.wdg_std_tv_title));

        Robolectric.buildActivity(MainActivity.class, tap(blk)).setup();
        idle();
        ShadowDialog.getLatestDialog().findViewById(com.velsadex.slib.R.id.slib_wbd_ok).performClick();
        idle();
        assertEquals("Exam", text(blk, R.id.wdg_std_tv_title));
        assertEquals("5", text(blk, R.id.wdg_rcd_tv_n1));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap(blk)).setup().get();
        idle();
        assertEquals(ViewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void widgetsFollowChanges() throws Exception {
        Record r = add("Exam", today + 5, Record.METHOD_COUNTDOWN);
        // Widget 7 is bound to the record before the provider is attached to the id.
        SWidgets.bind(app, 7, r.id, null);
        int bar = 7;
        awm.bindAppWidgetId(bar, new ComponentName(app, ItemBar.class));
        // after a restart of the phone, no screen has loaded Configs
        Field sp = SConfigsBase.class.getDeclaredField("sSp");
        sp.setAccessible(true);
        // Setting the static field to null clears the preferences that Configs loaded in setUp.
        sp.set(null, null);
        // The ids are passed as null, yet widget 7 is expected to render, as the next assert
        // checks.
        new ItemBar().onUpdate(app, AppWidgetManager.getInstance(app), null);
        idle();
        assertEquals("Exam", text(bar, R.id.wdg_std_tv_title));
        Intent byId = new Intent().putExtra("EXTRA_ID", r.id);

        EditActivity edit = Robolectric.buildActivity(EditActivity.class, byId).setup().get();
        idle();
        ((TextView) edit.findViewById(R.id.edt_title)).setText("Final exam");
        edit.findViewById(R.id.edt_save).performClick();
        idle();
        assertEquals("Final exam", text(bar, R.id.wdg_std_tv_title));

        // This change goes straight through DataController, and the widget is checked only after
        // MainActivity has started.
        r.title = "Exam";
        dc.updateRecord(r, null);
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertEquals("Exam", text(bar, R.id.wdg_std_tv_title));

        edit = Robolectric.buildActivity(EditActivity.class, byId).setup().get();
        idle();
        // The delete asks for confirmation first. Once it is confirmed, the widget falls back to
        // the tap-to-bind title.
        edit.findViewById(R.id.edt_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.velsadex.slib.R.id.slib_pw_btn_ok).performClick();
        idle();
        assertEquals(app.getString(R.string.widget_tap_to_bind), text(bar, R.id.wdg_std_tv_title));
    }
}
