/*
 * Runs the dialog in which the user picks which record a placed widget will show. setupList pages
 * records into the list through rcdListLoad, which builds list items with makeRecordItems. The
 * chosen record is kept in mSelRecord, set either by a click or, on the first load, by choosing
 * the first record, and each change redraws the dialog background through updateBg. The base class
 * reads the choice back through getItemId and getImageUri.
 */
package com.renrevex.countdowndays;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.dialog.SWidgetBindDlgBase;
import com.velsadex.slib.list.SListView;
import com.velsadex.slib.list.SWidgetBindListView;

import java.util.ArrayList;
import java.util.List;

public class WidgetBindDlg extends SWidgetBindDlgBase {
    private static final String TAG = "WidgetBindDlg";
    private static final boolean DEBUG = false;

    private Record mSelRecord = null;

    /**
     * Gives 0 while no record is chosen, otherwise the chosen record's id.
     */
    @Override
    protected int getItemId() {
        return (mSelRecord == null) ? 0 : mSelRecord.id;
    }

    /**
     * Only widget type 3 uses an image; every other type, and type 3 with no record chosen, gets
     * null.
     */
    @Override
    protected String getImageUri(int type) {
        if (type == 3) {
            return (mSelRecord == null) ? null : mSelRecord.imageUri;
        }
        return null;
    }

    @Override
    protected void setupList(Dialog dlg, SWidgetBindListView list) {
        if (list == null)
            return;
        SActivityBase aHost = (SActivityBase) getHost();
        if (aHost == null)
            return;

        list.setDefaultItemType(R.layout.item_record_sel_unit, this::itemViewOnUpdate);
        // Items whose data cannot be read as record data are ignored, and the current choice
        // stays.
        list.setItemClickCallback((itemId, item) -> {
            RecordListView.ItemData data = RecordListView.getData(item);
            if (data != null) {
                mSelRecord = data.rcd;
                updateBg(aHost, dlg);
            }
        });
        // Each page request is handed to rcdListLoad, which answers through the given callback.
        list.setDataCallback(20, 5, (start, count, callback) -> {
            rcdListLoad(dlg, list, start, count, callback);
        }, null);
    }

    public void itemViewOnUpdate(View view, SListView.Item item, String updateCmd) {
        RecordListView.itemViewOnUpdate(view, item, Record.PLACE_NORMAL_ITEM, true);
    }

    private void rcdListLoad(final Dialog dlg, final SWidgetBindListView list, final int start, final int count, SListView.DataCallback callback) {
        SActivityBase host = (SActivityBase) getHost();
        if (host == null)
            return;
        // start and count come from the list's paging; the first two arguments are passed as fixed
        // values.
        DataController.major(host).queryRecords(0, false, start, count, (rcdList) -> {
            // The first record is chosen only while nothing is chosen yet, so later pages never
            // replace the user's click.
            if (mSelRecord == null) {
                if (rcdList != null && !rcdList.isEmpty()) {
                    list.setSelected(0);
                    mSelRecord = new Record(rcdList.get(0));
                    updateBg(host, dlg);
                }
            }
            if (callback != null)
                callback.onDataLoad(makeRecordItems(rcdList));
        });
    }

    /**
     * Null entries are skipped, and a null list gives an empty list rather than null.
     */
    private List<SListView.Item> makeRecordItems(List<Record> rcdList) {
        final List<SListView.Item> items = new ArrayList<>();

        if (rcdList != null) {
            for (int i = 0; i < rcdList.size(); i++) {
                final Record rcd = rcdList.get(i);
                if (rcd == null)
                    continue;

                final RecordListView.ItemData data = new RecordListView.ItemData(rcd, 0);
                final SListView.Item item = new SListView.Item(data);
                items.add(item);
            }
        }

        return items;
    }

    /**
     * Hides the background image and mask when no record is chosen, otherwise shows the record's
     * image behind the mask.
     */
    private void updateBg(SActivityBase host, final Dialog dlg) {
        if (host == null || dlg == null)
            return;

        ImageView ivBgView = dlg.findViewById(R.id.wbd_bg_iv_bg);
        View vBgMask = dlg.findViewById(R.id.wbd_bg_v_mask);
        if (mSelRecord == null) {
            ivBgView.setVisibility(View.GONE);
            vBgMask.setVisibility(View.GONE);
        } else {
            ivBgView.setVisibility(View.VISIBLE);
            vBgMask.setVisibility(View.VISIBLE);
            mSelRecord.showBgImage(ivBgView, false);
        }
    }

    public static void showDialog(SActivityBase host, final int widgetId, final int widgetType) {
        showDialog(WidgetBindDlg.class, host, widgetId, widgetType);
    }

    private static void log(final String msg) {
    }
}
