package com.renrevex.countdowndays;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.android.SWidgets;
import com.velsadex.slib.calendar.STimestamp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The records store. One SQLite row per record holds Record.encode(); the other columns are
 * copies used to filter and sort, and the row id is Record.id. The work runs on the calling thread
 * and callbacks are posted to the main thread.
 */
class DataController {
    private static final String TAG = "DataController";
    private static final boolean DEBUG = false;

    private static final String TABLE = "records";
    private static final String SELECT = "SELECT _id, data FROM records WHERE ";
    private static final String ORDER = " ORDER BY at_top DESC, depoch, _id";
    private static final String CHANNEL_REMINDER = "reminder";
    private static final String CHANNEL_WINDOW = "window";
    private static final String TAG_REMINDER = "reminder";

    /**
     * This app's widget providers. The standard one shows the nearest ongoing record; the record
     * widget providers draw a bound record.
     */
    private static final String[] STANDARD_PROVIDERS = {"com.renrevex.countdowndays.StandardWidgetProvider"};
    private static final String[] RECORD_PROVIDERS = {
            "com.renrevex.countdowndays.RecordWidgetProvider$ItemBar",
            "com.renrevex.countdowndays.RecordWidgetProvider$ItemBlk",
            "com.renrevex.countdowndays.RecordWidgetProvider$ItemPic"};

    private static DataController sInstance;

    private final Context mCtx;
    private final SQLiteOpenHelper mDb;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<RecordType> mTypes = new ArrayList<>();
    private final Record mCodec = new Record();

    interface PrepareCallback { void onPrepared(int errCode, int data); }
    interface RecordsCallback { void onResult(List<Record> list); }
    interface RecordCallback { void onResult(Record rcd); }
    interface BindCallback { void onResult(int bindWidgetId, int recordId); }

    private DataController(Context ctx) {
        mCtx = ctx;
        mDb = new SQLiteOpenHelper(ctx, "records.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE records (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER,"
                        + " archived INTEGER, at_top INTEGER, depoch INTEGER, data TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        mTypes.add(new RecordType(ctx.getString(R.string.type_all)));
        for (String name : ctx.getResources().getStringArray(R.array.record_types)) {
            mTypes.add(new RecordType(name));
        }
    }

    static synchronized DataController major(Context ctx) {
        if (sInstance == null) sInstance = new DataController(ctx.getApplicationContext());
        return sInstance;
    }

    static DataController getInstance(Context ctx) {
        return major(ctx);
    }

    /**
     * Closes the database and drops the instance; the next major() opens it again.
     */
    static synchronized void close() {
        if (sInstance != null) sInstance.mDb.close();
        sInstance = null;
    }

    /**
     * Opens (on first run creates) the database. errCode 0 with the record count as data, or -1.
     */
    void prepareData(Context ctx, PrepareCallback cb) {
        int err = 0, count = 0;
        try (Cursor c = mDb.getWritableDatabase().rawQuery("SELECT COUNT(*) FROM records", null)) {
            if (c.moveToFirst()) count = c.getInt(0);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            err = -1;
        }
        final int errCode = err, data = count;
        mHandler.post(() -> cb.onPrepared(errCode, data));
    }

    /**
     * Type 0 lists every type; the archived list ignores the type.
     */
    void queryRecords(int typeIndex, boolean archived, int start, int count, RecordsCallback cb) {
        List<Record> list;
        if (!archived && typeIndex > 0) {
            list = load(SELECT + "archived=0 AND type=?" + ORDER + " LIMIT ? OFFSET ?",
                    String.valueOf(typeIndex), String.valueOf(count), String.valueOf(start));
        } else {
            list = load(SELECT + "archived=?" + ORDER + " LIMIT ? OFFSET ?",
                    archived ? "1" : "0", String.valueOf(count), String.valueOf(start));
        }
        mHandler.post(() -> cb.onResult(list));
    }

    void queryTopRecord(int typeIndex, boolean archived, RecordCallback cb) {
        queryRecords(typeIndex, archived, 0, 1, list -> cb.onResult(list.isEmpty() ? null : list.get(0)));
    }

    void queryRecord(int id, RecordCallback cb) {
        Record rcd = find(id);
        mHandler.post(() -> cb.onResult(rcd));
    }

    /**
     * The nearest record that is not archived and whose day is today or ahead, or null.
     */
    Record getRecentOngoingRecord() {
        List<Record> list = load(SELECT + "archived=0 AND depoch>=? ORDER BY depoch, _id LIMIT 1",
                String.valueOf(STimestamp.getDepoch()));
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Stores a new record and sets its id.
     */
    void addRecord(Record rcd, Runnable done) {
        rcd.id = (int) mDb.getWritableDatabase().insert(TABLE, null, values(rcd));
        post(done);
    }

    void updateRecord(Record rcd, Runnable done) {
        write(rcd);
        post(done);
    }

    void bringToTop(Record rcd, boolean atTop, Runnable done) {
        rcd.atTop = atTop;
        updateRecord(rcd, done);
    }

    void toggleArchive(Record rcd, Runnable done) {
        rcd.archived = !rcd.archived;
        rcd.archivedAt = rcd.archived ? STimestamp.getCurEpoch() : STimestamp.NULL();
        updateRecord(rcd, done);
    }

    void delRecord(Record rcd, Runnable done) {
        mDb.getWritableDatabase().delete(TABLE, "_id=?", new String[]{String.valueOf(rcd.id)});
        post(done);
    }

    void addViewCount(int id) {
        Record rcd = find(id);
        if (rcd == null) return;
        rcd.count += 1;
        write(rcd);
    }

    /**
     * Moves each monthly or yearly record whose day is before depoch to its next day on or after
     * depoch, and lets it notify again.
     */
    void launchRptRcdsChecking(int depoch, Runnable done) {
        for (Record rcd : load(SELECT + "depoch<?", String.valueOf(depoch))) {
            if (STimestamp.isDepNull(rcd.depoch)) continue;
            int next = nextRepeatDay(rcd.depoch, rcd.repeat, depoch);
            if (next == rcd.depoch) continue;
            rcd.depoch = next;
            rcd.notified = false;
            write(rcd);
        }
        post(done);
    }

    /**
     * Steps whole months or years from day, each step clamped to the month's length: Jan 31
     * monthly gives Feb 28 (29), Mar 31, Apr 30; Feb 29 yearly gives Feb 28 in common years. Once
     * stored, a clamped day is the new day to step from.
     */
    static int nextRepeatDay(int day, int repeat, int from) {
        if (repeat != Record.REPEAT_MONTHLY && repeat != Record.REPEAT_YEARLY) return day;
        int next = day;
        for (int step = 1; next < from; step++) {
            Calendar cal = STimestamp.toCalendar(day);
            cal.add(repeat == Record.REPEAT_MONTHLY ? Calendar.MONTH : Calendar.YEAR, step);
            next = STimestamp.getDepoch(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
        }
        return next;
    }

    boolean validTypeIndex(int typeIndex) {
        return typeIndex >= 0 && typeIndex < mTypes.size();
    }

    RecordType getRecordType(int typeIndex) {
        return validTypeIndex(typeIndex) ? mTypes.get(typeIndex) : null;
    }

    /**
     * The record bound to the widget (SWidgets) while it exists, else widgetId as the widget to
     * bind. The binding is the only source, so extra is not read.
     */
    void chkRecordAvailable(int widgetId, String extra, BindCallback cb) {
        int recordId = SWidgets.getRecordId(mCtx, widgetId);
        boolean exists = recordId > 0 && find(recordId) != null;
        mHandler.post(() -> {
            if (exists) cb.onResult(0, recordId);
            else cb.onResult(widgetId, 0);
        });
    }

    /**
     * The standard widget may show the record too, so every widget is redrawn.
     */
    static void updateWidget(Context ctx, int recordId) {
        updateAllWidgets(ctx);
    }

    static void updateWidgets(Context ctx) {
        redraw(ctx, RECORD_PROVIDERS);
    }

    static void updateAllWidgets(Context ctx) {
        redraw(ctx, STANDARD_PROVIDERS);
        redraw(ctx, RECORD_PROVIDERS);
    }

    static void updateWidgetInfo(Context ctx) {
        redraw(ctx, STANDARD_PROVIDERS);
    }

    private static void redraw(Context ctx, String[] providers) {
        AppWidgetManager awm = AppWidgetManager.getInstance(ctx);
        for (String provider : providers) {
            ComponentName cn = new ComponentName(ctx.getPackageName(), provider);
            int[] ids = awm.getAppWidgetIds(cn);
            if (ids == null || ids.length == 0) continue;
            Intent it = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(cn);
            it.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            ctx.sendBroadcast(it);
        }
    }

    /**
     * Runs at most once a day (Configs last-notify day). Posts one reminder for each record not
     * archived whose day is today or within its notifyDays ahead, and marks it notified.
     */
    static void checkForNotification(Context ctx) {
        Configs.load(ctx);
        int today = STimestamp.getDepoch();
        if (Configs.getLastNotifyDepoch() == today) return;
        Configs.setLastNotifyDepoch(today);

        DataController dc = major(ctx);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Record rcd : dc.load(SELECT + "archived=0 AND depoch>=?", String.valueOf(today))) {
            int days = rcd.depoch - today;
            if (rcd.notified || rcd.notifyDays <= 0 || days > rcd.notifyDays) continue;
            String text = days == 0 ? ctx.getString(R.string.notify_today)
                    : ctx.getResources().getQuantityString(R.plurals.notify_days_left, days, days);
            Notification n = builder(ctx, CHANNEL_REMINDER, R.string.channel_reminder,
                    NotificationManager.IMPORTANCE_DEFAULT)
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentTitle(rcd.title)
                    .setContentText(text)
                    .setContentIntent(openApp(ctx))
                    .setAutoCancel(true)
                    .build();
            nm.notify(TAG_REMINDER, rcd.id, n);
            rcd.notified = true;
            dc.write(rcd);
        }
    }

    /**
     * The ongoing notification-window notification showing the nearest ongoing record.
     */
    Notification getServiceNotification(Context ctx) {
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.notify_window);
        Record rcd = getRecentOngoingRecord();
        if (rcd == null) {
            rv.setTextViewText(R.id.ntf_tv_title, ctx.getString(R.string.app_name));
            rv.setViewVisibility(R.id.ntf_lay_days, View.GONE);
        } else {
            rv.setTextViewText(R.id.ntf_tv_title, rcd.title);
            Record.WidgetData wd = Record.makeWidgetData(Record.PLACE_NOTIFY_WINDOW, ctx, rcd.depoch, rcd.method, rcd.pattern);
            Record.showDays(ctx, rv, wd, R.id.ntf_tv_n1, R.id.ntf_tv_n2, R.id.ntf_tv_n3,
                    R.id.ntf_tv_u1, R.id.ntf_tv_u2, R.id.ntf_tv_u3);
        }
        Notification.Builder b = builder(ctx, CHANNEL_WINDOW, R.string.channel_window, NotificationManager.IMPORTANCE_LOW)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContent(rv)
                .setOngoing(true)
                .setContentIntent(openApp(ctx));
        // MainService turns the option off on this action; without the service there is no one
        // to receive it.
        if (!MainService.notAvailable()) {
            Intent stop = new Intent(MainService.ACTION_STOP_FOREGROUND_SERVCIE).setPackage(ctx.getPackageName())
                    .putExtra(MainService.EXTRA_FOREGROUND_PKG_NAME, ctx.getPackageName());
            b.addAction(0, ctx.getString(R.string.notify_window_off), PendingIntent.getBroadcast(ctx, 0, stop,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return b.build();
    }

    /**
     * Reposts the notification window while the option is on, else removes it.
     */
    static void updateServiceNotification(Context ctx) {
        Configs.load(ctx);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Configs.isNotificationWindowOn()) {
            nm.notify(SNotification.SERVICE_NOTIFICATION_ID, major(ctx).getServiceNotification(ctx));
        } else {
            nm.cancel(SNotification.SERVICE_NOTIFICATION_ID);
        }
    }

    private static Notification.Builder builder(Context ctx, String channel, int nameRes, int importance) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return new Notification.Builder(ctx);
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(channel, ctx.getString(nameRes), importance));
        return new Notification.Builder(ctx, channel);
    }

    private static PendingIntent openApp(Context ctx) {
        Intent it = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        return PendingIntent.getActivity(ctx, 0, it, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Record find(int id) {
        List<Record> list = load(SELECT + "_id=?", String.valueOf(id));
        return list.isEmpty() ? null : list.get(0);
    }

    private List<Record> load(String sql, String... args) {
        List<Record> list = new ArrayList<>();
        try (Cursor c = mDb.getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                Record rcd = mCodec.decode(c.getString(1));
                rcd.id = c.getInt(0);
                list.add(rcd);
            }
        }
        return list;
    }

    private void write(Record rcd) {
        mDb.getWritableDatabase().update(TABLE, values(rcd), "_id=?", new String[]{String.valueOf(rcd.id)});
    }

    private static ContentValues values(Record rcd) {
        ContentValues cv = new ContentValues();
        cv.put("type", rcd.type);
        cv.put("archived", rcd.archived);
        cv.put("at_top", rcd.atTop);
        cv.put("depoch", rcd.depoch);
        cv.put("data", rcd.encode());
        return cv;
    }

    private void post(Runnable done) {
        if (done != null) mHandler.post(done);
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
