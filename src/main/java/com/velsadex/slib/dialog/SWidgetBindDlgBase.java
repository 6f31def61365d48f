/*
 * Dialog that binds an already placed home-screen widget to a record picked from a list.
 * showDialog stores the widget id and type on the new dialog, and setupViews lets the subclass
 * fill the list. OK passes the chosen record id, with the subclass's image uri for the widget
 * type, to SWidgets.bind, then redraws the widget and closes the dialog.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SWidgets;
import com.velsadex.slib.list.SWidgetBindListView;

/**
 * Binds a placed widget to the record chosen in the list; OK binds and redraws the widget.
 */
public abstract class SWidgetBindDlgBase extends SDialogBase {
    private int mWidgetId;
    private int mWidgetType;

    /**
     * The chosen record's id, 0 for none.
     */
    protected abstract int getItemId();

    protected abstract String getImageUri(int type);

    protected abstract void setupList(Dialog dlg, SWidgetBindListView list);

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_widget_bind;
    }

    @Override
    protected void setupViews(Dialog dlg) {
        setupList(dlg, dlg.findViewById(R.id.slib_wbd_list));
        dlg.findViewById(R.id.slib_wbd_cancel).setOnClickListener(v -> dismiss());
        dlg.findViewById(R.id.slib_wbd_ok).setOnClickListener(v -> {
            int recordId = getItemId();
            // With no record chosen (id 0 or below) OK does nothing and the dialog stays open.
            if (recordId <= 0)
                return;
            SWidgets.bind(dlg.getContext(), mWidgetId, recordId, getImageUri(mWidgetType));
            SWidgets.redraw(dlg.getContext(), mWidgetId);
            dismiss();
        });
    }

    public static void showDialog(Class<? extends SWidgetBindDlgBase> cls, SActivityBase host, int widgetId, int widgetType) {
        showDialog(cls, host, dlg -> {
            SWidgetBindDlgBase d = (SWidgetBindDlgBase) dlg;
            d.mWidgetId = widgetId;
            d.mWidgetType = widgetType;
        });
    }
}
