/*
 * Robolectric tests for password protection. They check the lock panel that covers the main, view
 * and edit screens, and the settings switch that sets or clears the password and refreshes the
 * standard widget. Helpers drive the interaction: answer fills the switch's password dialog, enter
 * types into an on-screen lock panel, locked tests whether that panel is visible, and widgetText
 * reads the widget's first text view. After every test, the static DataController is closed.
 */
package com.renrevex.countdowndays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SImagePickerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LockTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        DataController.close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicking the switch opens an AlertDialog whose view is an EditText. The helper types pw
     * there, presses the positive button, and then idles so any work the dialog posts is run.
     */
    private static void answer(Switch sw, String pw) {
        sw.performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(d).getView()).setText(pw);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String widgetText(int id) {
        // The rendered widget view's first child is read as the text it currently shows.
        View v = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        return ((TextView) ((ViewGroup) v).getChildAt(0)).getText().toString();
    }

    /**
     * Returns the lock panel so the caller can inspect its password field after the attempt.
     */
    private static View enter(Activity a, int id, String pw) {
        View lock = a.findViewById(id);
        ((EditText) lock.findViewById(R.id.slib_pp_et_password)).setText(pw);
        lock.findViewById(R.id.slib_pp_btn_ok).performClick();
        idle();
        return lock;
    }

    private static boolean locked(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void lockCoversScreensUntilThePassword() throws Exception {
        Configs.load(app);
        Configs.setPassword("pw");
        // Sets the static sStarted to 0 and sLocked to true in SActivityBase through reflection,
        // so the first activity built starts behind the lock.
        for (String f : new String[]{"sStarted", "sLocked"}) {
            Field x = SActivityBase.class.getDeclaredField(f);
            x.setAccessible(true);
            x.set(null, f.equals("sLocked") ? (Object) true : 0);
        }
        int id = R.id.lay_main_password_protect;
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(locked(main.get(), id));
        // A wrong password keeps the panel shown and empties the password field.
        assertEquals("", ((EditText) enter(main.get(), id, "bad").findViewById(R.id.slib_pp_et_password)).getText().toString());
        assertTrue(locked(main.get(), id));
        enter(main.get(), id, "pw");
        assertFalse(locked(main.get(), id));

        // Interleaving the lifecycles so that main resumes while ViewActivity is still alive
        // leaves the lock off: moving between the app's own screens does not relock.
        ActivityController<ViewActivity> view = Robolectric.buildActivity(ViewActivity.class).setup();
        main.pause().stop();
        view.pause();
        main.restart().resume();
        view.stop().destroy();
        assertFalse(locked(main.get(), id));
        // Returning from the image picker does not relock. The next plain stop and restart does,
        // and freshly built view and edit screens show their own lock panels as well.
        SImagePickerActivity.startActivityForResult(main.get(), 1, "[]", null);
        main.pause().stop().restart().resume();
        assertFalse(locked(main.get(), id));
        main.pause().stop().restart().resume();
        assertTrue(locked(main.get(), id));
        assertTrue(locked(Robolectric.buildActivity(ViewActivity.class).setup().get(), R.id.lay_view_password_protect));
        assertTrue(locked(Robolectric.buildActivity(EditActivity.class).setup().get(), R.id.lay_edit_password_protect));
    }

    @Test
    public void settingsSetsPasswordAndClearsItWithTheCurrentOne() {
        // Creates a standard widget so its text can be checked as protection turns on and off.
        int std = shadowOf(AppWidgetManager.getInstance(app)).createWidget(StandardWidgetProvider.class, R.layout.widget_no_record);
        Switch sw = Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.set_sw_password);
        answer(sw, "pw");
        assertTrue(sw.isChecked());
        // No value in the "configs" preferences equals the plain password.
        assertFalse(app.getSharedPreferences("configs", 0).getAll().containsValue("pw"));
        assertEquals(app.getString(R.string.widget_pass_prot), widgetText(std));
        // A wrong current password leaves protection on. Only "pw" clears it, which also unchecks
        // the switch and puts the widget back to its no-record text.
        answer(sw, "bad");
        assertTrue(Configs.needPasswordProtection());
        answer(sw, "pw");
        assertFalse(sw.isChecked());
        assertFalse(Configs.needPasswordProtection());
        assertEquals(app.getString(R.string.widget_no_record), widgetText(std));
    }
}
