/*
 * Background service that checks for due notifications and keeps the alarm service, service
 * notification and widgets current on time events. onCreate loads Configs, registers a receiver
 * for time, date, minute-tick and stop actions, and starts a background HandlerThread. Each
 * onStartCommand posts a message whose handler runs the notification check on that thread, and
 * promotes the service to the foreground when the notification window option is on. When
 * notAvailable() is true, the lifecycle methods skip all of this, and start() schedules
 * NotifyJobService instead.
 */
package com.renrevex.countdowndays;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.velsadex.slib.android.SAlarmService;
import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.android.SNotification;

public class MainService extends Service {
    private static final String TAG = "MainService";
    private static final boolean DEBUG = false;
    private static void log(String msg) {
    }

    /**
     * The stop action acts only when this extra equals the app's own package name.
     */
    public static final String EXTRA_FOREGROUND_PKG_NAME = "EXTRA_FOREGROUND_PKG_NAME";
    public static final String ACTION_STOP_FOREGROUND_SERVCIE = "ACTION_STOP_FOREGROUND_SERVCIE";

    private ServiceHandler mServiceHandler;
    private SAlarmService mAlarmService;
    private BasicReceiver mBasicReceiver;

    public MainService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        log("MainService onCreate.");
        super.onCreate();

        // When unavailable, onCreate returns before the receiver, alarm service or handler exist;
        // onStartCommand and onDestroy test again so they never touch those null fields.
        if (notAvailable()) return;

        Configs.load(getBaseContext());

        registerBasicReceiver();

        mAlarmService = new SAlarmService();

        // Background-priority thread for the notification check; its looper is quit in onDestroy.
        HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        Looper serviceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(serviceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("MainService onStartCommand");

        if (notAvailable()) return START_STICKY;

        if (mAlarmService != null) mAlarmService.start(this.getBaseContext());

        // Each start queues one message; the handler runs checkForNotification on the background
        // thread, and arg1 carries the startId.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);

        // The foreground flag is set only after startForeground succeeds; a failure is logged and
        // the service keeps running as a plain service.
        if (Configs.isNotificationWindowOn()) {
            try {
                Notification notification = DataController.major(this.getBaseContext()).getServiceNotification(this.getBaseContext());
                ServiceCompat.startForeground(this, SNotification.SERVICE_NOTIFICATION_ID, notification, 0);
                Configs.setForegroundNotifyEnabled(true);
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }
        }

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        log("MainService onDestroy.");

        // Nothing was created in onCreate in this case, so only the base class is torn down.
        if (notAvailable()) {
            super.onDestroy();
            return;
        }

        unregisterBasicReceiver();
        mAlarmService.stop();
        // quitSafely lets messages already due run, then stops the thread.
        mServiceHandler.getLooper().quitSafely();
        if (SBuild.isOreo()) ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    /**
     * Runs the notification check on the HandlerThread's looper and ignores the message contents.
     */
    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            DataController.checkForNotification(getBaseContext());
        }
    }

    /**
     * Each action it handles ends by starting the alarm service again.
     */
    private class BasicReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) return;

            switch (intent.getAction()) {
                case Intent.ACTION_TIME_TICK:
                    log("ACTION_TIME_TICK");

                    mAlarmService.start(context);
                    break;
                // A time or date change reruns the notification check and refreshes the service
                // notification and every widget.
                case Intent.ACTION_TIME_CHANGED:
                case Intent.ACTION_DATE_CHANGED:
                    log("ACTION_TIME_CHANGED|ACTION_DATE_CHANGED");

                    DataController.checkForNotification(getBaseContext());
                    DataController.updateServiceNotification(getBaseContext());

                    DataController.updateAllWidgets(getBaseContext());

                    mAlarmService.start(context);
                    break;
                case SAlarmService.ACTION_MINUTE_TICK:
                    log("SAlarmService.ACTION_MINUTE_TICK");

                    DataController.checkForNotification(getBaseContext());
                    mAlarmService.start(context);
                    break;
                // Acts only when the extra names this app's package. It turns the option off,
                // tells SettingsActivity with a broadcast to this app, detaches the notification so
                // it stays visible, and stops the service. The alarm service is restarted in every
                // case.
                case ACTION_STOP_FOREGROUND_SERVCIE:
                    log("ACTION_STOP_FOREGROUND_SERVCIE");
                    String pkgName = intent.getStringExtra(EXTRA_FOREGROUND_PKG_NAME);
                    log("BasicReceiver getPackageName " + context.getPackageName() + " pkg " + pkgName);
                    if (pkgName != null && pkgName.equals(context.getPackageName())) {
                        Configs.setNotificationWindowOn(false);
                        Intent it = new Intent("com.renrevex.countdowndays.action.ACTION_UPDATE_SETTINGS");
                        it.setPackage(context.getPackageName());
                        context.sendBroadcast(it);

                        Configs.setForegroundNotifyEnabled(false);
                        ServiceCompat.stopForeground(MainService.this, ServiceCompat.STOP_FOREGROUND_DETACH);
                        stopSelf();
                    }
                    mAlarmService.start(context);
                    break;
            }
        }
    }

    private void registerBasicReceiver() {
        // The receiver instance is reused, so only the filter is rebuilt.
        if (mBasicReceiver == null) mBasicReceiver = new BasicReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(SAlarmService.ACTION_MINUTE_TICK);
        filter.addAction(ACTION_STOP_FOREGROUND_SERVCIE);
        // RECEIVER_NOT_EXPORTED keeps other apps from sending the custom actions, such as the stop
        // action; system time broadcasts still arrive.
        ContextCompat.registerReceiver(this, mBasicReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterBasicReceiver() {
        if (mBasicReceiver != null) {
            // Cleared so that a second call does nothing.
            unregisterReceiver(mBasicReceiver);
            mBasicReceiver = null;
        }
    }

    /**
     * Stops any running instance and starts a new one. The foreground start must match the
     * startForeground call in onStartCommand, which has the same condition. Exceptions are logged
     * and swallowed. Where the service is not available, NotifyJobService runs the checks that its
     * date change would run instead.
     */
    public static void start(Context context) {
        if (notAvailable()) {
            // The job gets its own context and runs the same three updates as a date change.
            NotifyJobService.schedule(context, ctx -> {
                DataController.checkForNotification(ctx);
                DataController.updateServiceNotification(ctx);
                DataController.updateAllWidgets(ctx);
            });
            return;
        }

        try {
            Intent it = new Intent(context, MainService.class);
            // Any running instance is stopped before the new start request is sent.
            context.stopService(it);
            if (SBuild.isOreo() && Configs.isNotificationWindowOn()) {
                ContextCompat.startForegroundService(context, new Intent(context, MainService.class));
            } else {
                context.startService(new Intent(context, MainService.class));
            }
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
    }

    /**
     * True when SBuild.isS() holds; every lifecycle method and start() branches on it.
     */
    public static boolean notAvailable() {
        return SBuild.isS();
    }
}
