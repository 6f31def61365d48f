/*
 * Checks both background paths that deliver day reminders. On the default SDK, the main screen
 * schedules a job, and that job posts the reminder and the ongoing window. With the SDK forced to
 * 30, a started service does this work, minute ticks run the check again, and the window's first
 * action turns the option off and stops the service. Each test starts from one record due in two
 * days with three days' notice.
 */
package com.renrevex.countdowndays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.PersistableBundle;

import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.calendar.STimestamp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private Application app;
    private NotificationManager nm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Configs.load(app);
        nm = app.getSystemService(NotificationManager.class);
        Record r = new Record();
        r.title = "Exam";
        // Two days ahead with notifyDays 3 puts the record inside its notice range, so any check
        // should remind.
        r.depoch = STimestamp.getDepoch() + 2;
        r.notifyDays = 3;
        DataController.major(app).addRecord(r, null);
    }

    @After
    public void tearDown() {
        // Closes the shared controller so the next test gets a new one from major().
        DataController.close();
    }

    /**
     * Finds a reminder by the record's title among all posted notifications.
     */
    private boolean reminded() {
        for (Notification n : shadowOf(nm).getAllNotifications())
            if ("Exam".contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE, ""))) return true;
        return false;
    }

    @Test
    public void fromAndroid12TheJobRunsTheChecks() {
        Configs.setNotificationWindowOn(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Lets delayed main-thread work from startup run before checking what was launched or
        // scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());

        NotifyJobService job = Robolectric.buildService(NotifyJobService.class).create().get();
        // The job is started by hand with parameters built here. It must post both the reminder
        // and the service notification.
        job.onStartJob(new JobParameters(null, "", 20002, new PersistableBundle(), null, null, 0, false, false, false, null, null, null));
        assertTrue(reminded());
        assertNotNull(shadowOf(nm).getNotification(SNotification.SERVICE_NOTIFICATION_ID));
    }

    @Test
    public void beforeAndroid12TheServiceRunsTheChecks() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Forcing SDK 30 sends the app down the pre-Android 12 service path. The old value is
        // saved first and restored in finally, because the static field outlives this test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        // A device grants an app the signature permission it declares itself.
        shadowOf(app).grantPermissions(app.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION");
        try {
            Configs.setNotificationWindowOn(true);
            Robolectric.buildActivity(MainActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

            ServiceController<MainService> sc = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
            // The reminder is not produced by the main looper, so the test polls for up to 100 ×
            // 20 ms = 2 s.
            for (int i = 0; i < 100 && !reminded(); i++) Thread.sleep(20);
            assertTrue(reminded());
            assertNotNull(shadowOf(sc.get()).getLastForegroundNotification());
            assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());

            // Clearing the last notify day lets the minute tick run the check again; afterwards
            // the day must equal today.
            Configs.setLastNotifyDepoch(0);
            app.sendBroadcast(new Intent("com.velsadex.slib.ACTION_MINUTE_TICK").setPackage(app.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(STimestamp.getDepoch(), Configs.getLastNotifyDepoch());

            Notification window = DataController.major(app).getServiceNotification(app);
            // The window's first action must turn the option off and make the service stop itself.
            window.actions[0].actionIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(Configs.isNotificationWindowOn());
            assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
