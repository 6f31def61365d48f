/*
 * Runs as a Robolectric test but works as a start command: it seeds three records in the
 * DataController store, dated relative to today, and opens MainActivity from a launcher intent. It
 * then drains the main looper and draws the whole window into a bitmap, which it saves as
 * target/screen.png. Last, it prints every visible non-empty text, depth first. The store is
 * closed after each run in tearDown.
 */
package com.renrevex.countdowndays;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsadex.slib.calendar.STimestamp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Start command (not a test): opens the main screen as the launcher does, over records kept in
 * the store, writes target/screen.png and prints the texts on screen.
 * mvn -B test -Dtest=StartMain -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartMain {
    /**
     * JUnit runs this even when start throws, so the DataController opened by the records and the
     * screen is always closed.
     */
    @After
    public void tearDown() {
        DataController.close();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Configs.load(app);
        // Each record is an offset from today's day number, so every run shows the same spans: a
        // countdown 45 days ahead, a count-up from 400 days ago, and a countdown 12 days ahead.
        int today = STimestamp.getDepoch();
        add(app, "Summer holiday", today + 45, Record.PATTERN_WEEKS, false, 4);
        add(app, "Moved to the city", today - 400, Record.PATTERN_YEARS, true, 1);
        add(app, "Mum's birthday", today + 12, Record.PATTERN_DAYS, false, 7);

        // makeMainActivity gives an ACTION_MAIN intent with CATEGORY_LAUNCHER for MainActivity,
        // which is what a launcher tap sends.
        Intent launch = Intent.makeMainActivity(new ComponentName(app, MainActivity.class));
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // views are laid out when it returns.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Runs the tasks queued on the main thread during setup, so work they post lands before
        // the window is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View root = a.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. The qualifiers give a 360x640 dp screen
        // at xhdpi (2 px per dp), so a full window is 720x1280.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels come out only because the class asks for NATIVE graphics mode.
        root.draw(new Canvas(bmp));
        // The relative path resolves against the working directory, which under Maven is the
        // project folder.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("target/screen.png " + bmp.getWidth() + "x" + bmp.getHeight());
        printTexts(root);
    }

    private static void add(Application app, String title, int depoch, int pattern, boolean countUp, int imageId) {
        Record r = new Record();
        r.title = title;
        r.depoch = depoch;
        r.pattern = pattern;
        r.method = countUp ? Record.METHOD_COUNT_UP : Record.METHOD_COUNTDOWN;
        r.imageId = imageId;
        DataController.major(app).addRecord(r, null);
    }

    /**
     * isShown is false when the view or any ancestor is not visible, so a whole hidden subtree is
     * skipped. Buttons extend TextView, so their labels print too.
     */
    private static void printTexts(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
        }
    }
}
