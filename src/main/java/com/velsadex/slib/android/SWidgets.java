/*
 * Bindings are stored in the private preference file slib_widgets under the keys r<widgetId> and
 * u<widgetId>. pin() hands the launcher a broadcast back to this class, and onReceive binds and
 * redraws the widget once the launcher places it. redraw() sends the provider its ordinary update
 * broadcast. The activity a widget tap opens calls homeEnterCheck() to take the tap extras.
 */
package com.velsadex.slib.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

/**
 * Widget-to-record bindings, widget pinning and the widget tap that opened the app. A typed
 * widget provider declares its type as meta-data META_WIDGET_TYPE; a widget's tap intent carries
 * EXTRA_WIDGET_ID, EXTRA_WIDGET_TYPE and EXTRA_WIDGET_EXTRA. As a receiver it binds a newly
 * pinned widget.
 */
public class SWidgets extends BroadcastReceiver {
    public static final String META_WIDGET_TYPE = "com.velsadex.slib.WIDGET_TYPE";
    public static final String EXTRA_WIDGET_ID = "com.velsadex.slib.EXTRA_WIDGET_ID";
    public static final String EXTRA_WIDGET_TYPE = "com.velsadex.slib.EXTRA_WIDGET_TYPE";
    public static final String EXTRA_WIDGET_EXTRA = "com.velsadex.slib.EXTRA_WIDGET_EXTRA";
    private static final String EXTRA_RECORD_ID = "com.velsadex.slib.EXTRA_RECORD_ID";
    private static final String EXTRA_IMAGE_URI = "com.velsadex.slib.EXTRA_IMAGE_URI";

    public interface HomeEnterHandler {
        void onHomeEnter(int widgetId, int widgetType, String extra);
    }

    /**
     * When a widget's tap opened activity, hands over its id, type and extra once.
     */
    public static void homeEnterCheck(Activity activity, HomeEnterHandler handler) {
        Intent it = activity.getIntent();
        // A missing extra reads as 0, which the check below treats as no widget tap.
        int widgetId = it.getIntExtra(EXTRA_WIDGET_ID, 0);
        if (widgetId <= 0)
            return;
        int type = it.getIntExtra(EXTRA_WIDGET_TYPE, 0);
        String extra = it.getStringExtra(EXTRA_WIDGET_EXTRA);
        // Only the id is removed, which is enough to make a later call on the same intent, such as
        // after the activity is recreated, return early, so the handler runs once per tap.
        it.removeExtra(EXTRA_WIDGET_ID);
        handler.onHomeEnter(widgetId, type, extra);
    }

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences("slib_widgets", Context.MODE_PRIVATE);
    }

    public static void bind(Context context, int widgetId, int recordId, String imageUri) {
        // Both keys are written in one edit. apply() writes to disk later, but reads through the
        // same preferences see the new values at once. A null imageUri is stored as null.
        sp(context).edit().putInt("r" + widgetId, recordId).putString("u" + widgetId, imageUri).apply();
    }

    /**
     * The record bound to widgetId, 0 for none.
     */
    public static int getRecordId(Context context, int widgetId) {
        return sp(context).getInt("r" + widgetId, 0);
    }

    /**
     * Asks the widget's provider to redraw it.
     */
    public static void redraw(Context context, int widgetId) {
        // Null when no widget is bound to that id, so there is nothing to redraw.
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(widgetId);
        if (info == null)
            return;
        // The explicit component sends the update only to that widget's provider, and
        // EXTRA_APPWIDGET_IDS limits the update to this one id.
        Intent it = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider);
        it.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
        context.sendBroadcast(it);
    }

    /**
     * Asks the launcher to pin a widget of type for recordId; false when that cannot be asked.
     */
    public static boolean pin(Context context, int type, int recordId, String imageUri) {
        // requestPinAppWidget exists from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return false;
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        ComponentName provider = findProvider(context, mgr, type);
        if (provider == null || !mgr.isRequestPinAppWidgetSupported())
            return false;
        Intent it = new Intent(context, SWidgets.class);
        it.putExtra(EXTRA_RECORD_ID, recordId).putExtra(EXTRA_IMAGE_URI, imageUri);
        // recordId as the request code gives each record its own PendingIntent, so pins of
        // different records keep their own extras. FLAG_UPDATE_CURRENT replaces the image of an
        // earlier pin of the same record. The intent is mutable because the launcher adds
        // EXTRA_APPWIDGET_ID to it, which onReceive reads.
        PendingIntent pi = PendingIntent.getBroadcast(context, recordId, it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        return mgr.requestPinAppWidget(provider, null, pi);
    }

    private static ComponentName findProvider(Context context, AppWidgetManager mgr, int type) {
        PackageManager pm = context.getPackageManager();
        // Scans this package's providers for the current user and returns the first whose receiver
        // meta-data equals type. A provider whose meta-data lacks the key reads 0, so type 0
        // matches it.
        for (AppWidgetProviderInfo info : mgr.getInstalledProvidersForPackage(context.getPackageName(), null)) {
            try {
                ActivityInfo ai = pm.getReceiverInfo(info.provider, PackageManager.GET_META_DATA);
                Bundle meta = ai.metaData;
                if (meta != null && meta.getInt(META_WIDGET_TYPE) == type)
                    return info.provider;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The widget id comes from the launcher's pin callback. Without it, nothing is bound.
        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        if (widgetId <= 0)
            return;
        bind(context, widgetId, intent.getIntExtra(EXTRA_RECORD_ID, 0), intent.getStringExtra(EXTRA_IMAGE_URI));
        // The redraw comes after binding so the provider draws with the new record.
        redraw(context, widgetId);
    }
}
