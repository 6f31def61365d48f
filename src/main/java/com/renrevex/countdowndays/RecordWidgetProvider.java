package com.renrevex.countdowndays;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.android.SWidgets;

/**
 * A widget that shows the record SWidgets binds to it. The nested classes are the widget types
 * WidgetPickerDlg offers, each declared in the manifest with its type as SWidgets.META_WIDGET_TYPE.
 * A widget without a record, or whose record is gone, shows a prompt; its tap opens MainActivity,
 * which binds it.
 */
public class RecordWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "RecordWidgetProvider";
    private static final boolean DEBUG = false;

    // Decoding limit for a picture background, in px.
    private static final int BG_MAX_SIZE = 720;

    private final int mType;
    private final int mLayout;
    private final int mPlace;

    RecordWidgetProvider(int type, int layout, int place) {
        mType = type;
        mLayout = layout;
        mPlace = place;
    }

    public static class ItemBar extends RecordWidgetProvider {
        public ItemBar() {
            super(1, R.layout.widget_item_bar, Record.PLACE_NORMAL_ITEM);
        }
    }

    public static class ItemBlk extends RecordWidgetProvider {
        public ItemBlk() {
            super(2, R.layout.widget_item_blk, Record.PLACE_WIDGET_BLOCK);
        }
    }

    public static class ItemPic extends RecordWidgetProvider {
        public ItemPic() {
            super(3, R.layout.widget_item_pic, Record.PLACE_WIDGET_BLOCK);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        log("onUpdate");

        // Like StandardWidgetProvider, Configs are loaded first, and every update redraws all
        // widgets of this provider.
        Configs.load(context);
        for (int widgetId : appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()))) {
            DataController.getInstance(context).queryRecord(SWidgets.getRecordId(context, widgetId),
                    rcd -> appWidgetManager.updateAppWidget(widgetId, getRemoteViews(context, widgetId, rcd)));
        }
    }

    private RemoteViews getRemoteViews(Context context, int widgetId, Record rcd) {
        Intent intent = new Intent(context, MainActivity.class)
                .putExtra(SWidgets.EXTRA_WIDGET_ID, widgetId)
                .putExtra(SWidgets.EXTRA_WIDGET_TYPE, mType);
        RemoteViews views;
        if (rcd == null) {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_no_record);
            views.setTextViewText(R.id.wdg_std_tv_title, context.getString(R.string.widget_tap_to_bind));
        } else {
            views = new RemoteViews(context.getPackageName(), mLayout);
            // Only getWidgetJson fills title, date and background into the widget data.
            Record.WidgetData wd = Record.getWidgetData(rcd.getWidgetJson(context, mPlace));
            views.setTextViewText(R.id.wdg_std_tv_title, wd.title);
            views.setTextViewText(R.id.wdg_rcd_tv_date, wd.date);
            Record.showDays(context, views, wd, R.id.wdg_rcd_tv_n1, R.id.wdg_rcd_tv_n2, R.id.wdg_rcd_tv_n3,
                    R.id.wdg_rcd_tv_u1, R.id.wdg_rcd_tv_u2, R.id.wdg_rcd_tv_u3);
            if (mType == 3)
                Record.showBgImage(views, context, wd, R.id.wdg_rcd_iv_bg, BG_MAX_SIZE, BG_MAX_SIZE);
        }
        // The request code is the widget id, so each widget keeps its own extras.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (SBuild.isMarshmallow() ? PendingIntent.FLAG_IMMUTABLE : 0);
        views.setOnClickPendingIntent(R.id.wdg_std_lay_body, PendingIntent.getActivity(context, widgetId, intent, flags));
        return views;
    }

    private static void log(String s) {
    }
}
