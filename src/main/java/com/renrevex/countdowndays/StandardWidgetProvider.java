/*
 * Builds the home-screen widget from the most recent ongoing record. Both the framework update
 * callback and every received broadcast go through the private onUpdate. That method loads
 * configs, picks one of three layouts, fills in the title and day count with matching unit labels,
 * and attaches a tap that opens MainActivity. Failures are caught and only logged.
 */
package com.renrevex.countdowndays;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.velsadex.slib.android.SBuild;

public class StandardWidgetProvider extends AppWidgetProvider {
    @SuppressWarnings("unused")
    private static final String TAG = "StandardWidgetProvider";
    @SuppressWarnings("unused")
    private static final boolean DEBUG = false;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        log("onUpdate");

        // No options bundle exists on this path, so null is passed and logged as an empty string.
        onUpdate(context, appWidgetManager, appWidgetIds, null);
    }

    private void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, Bundle options) {
        // Any exception while building or pushing the views is caught, so a failed refresh leaves
        // the widgets as they were instead of breaking the receiver.
        try {
            log("extras: " + (options == null ? "" :options.toString()));

            RemoteViews remoteViews = getRemoteViews(context);
            appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
    }

    private RemoteViews getRemoteViews(Context context) {
        // Configs are loaded first because the password flag is read from them just below.
        Configs.load(context);
        Record record = DataController.getInstance(context).getRecentOngoingRecord();
        int viewId;
        // Password protection wins over everything. The record is cleared so no title or day count
        // is written into the locked layout, even when a record exists.
        if (Configs.needPasswordProtection()) {
            viewId = R.layout.widget_pass_prot;
            record = null;
        } else if (record == null)
            viewId = R.layout.widget_no_record;
        else {
            viewId = R.layout.widget_standard;
        }
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), viewId);

        if (record != null) {
            remoteViews.setTextViewText(R.id.wdg_std_tv_title, record.title);

            // Days are computed before getDaysString and hasDaysLeft are read below.
            record.calcDaysLeft();
            String daysStr = record.getDaysString(context);
            remoteViews.setTextViewText(R.id.wdg_std_tv_days, daysStr);
            // A day string of "0" shows only the later label. Otherwise methods 1 and 2 show only
            // the days label. Any other method shows later while days remain and before when none
            // do; for example, method 0 with no days left shows before.
            if (daysStr.equals("0")) {
                remoteViews.setViewVisibility(R.id.wdg_std_tv_unit_later, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.wdg_std_tv_unit_before, View.GONE);
                remoteViews.setViewVisibility(R.id.wdg_std_tv_unit_days, View.GONE);
            } else {
                int method = record.method;
                if ((method == 1) || (method == 2)) {
                    remoteViews.setViewVisibility(R.id.wdg_std_tv_unit_later, View.GONE);
                    remoteViews.setViewVisibility(R.id.wdg_std_tv_unit_before, View.GONE);
                    remoteViews.setViewVisibility(R.id.wdg_std_tv_unit_days, View.VISIBLE);
                } else {
                    if (record.hasDaysLeft()) {
                        remoteViews.setViewVisibility(R.id.wdg_std_tv_unit_later, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.wdg_std_tv_unit_before, View.GONE);
                    } else {
                        remoteViews.setViewVisibility(R.id.wdg_std_tv_unit_later, View.GONE);
                        remoteViews.setViewVisibility(R.id.wdg_std_tv_unit_before, View.VISIBLE);
                    }
                    remoteViews.setViewVisibility(R.id.wdg_std_tv_unit_days, View.GONE);
                }
            }
        }

        //open main activity
        Intent openMainActivity = new Intent(context, MainActivity.class);
        // The fixed request code 10401 and the same intent give one shared PendingIntent.
        // Marshmallow and newer get FLAG_IMMUTABLE, older releases FLAG_UPDATE_CURRENT.
        remoteViews.setOnClickPendingIntent(R.id.wdg_std_lay_body, PendingIntent.getActivity(context, 10401, openMainActivity, SBuild.isMarshmallow() ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));

        return remoteViews;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        log("onReceive");

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Ids are looked up for this provider itself, so any broadcast refreshes every placed
        // instance, not just the ids it carries.
        ComponentName componentName = new ComponentName(context.getPackageName(), getClass().getName());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        onUpdate(context, appWidgetManager, appWidgetIds, intent.getExtras());
        // The standard dispatch still runs afterwards, so an update broadcast also reaches the
        // public onUpdate.
        super.onReceive(context, intent);
    }

    private static void log(String s) {
    }
}
