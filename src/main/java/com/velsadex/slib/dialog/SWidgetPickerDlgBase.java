/*
 * Dialog offering widget types for one record. showDialog stores the record id and image uris on
 * the dialog. setupViews finds the list container and then calls the subclass's
 * loadWidgetInfoList, which adds one row per type through appendWidgetInfo. Tapping a row asks
 * SWidgets.pin for that type, record and image, shows a toast when pin returns false, and closes
 * the dialog either way.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SWidgets;
import com.velsadex.slib.platform.SRecord;

/**
 * Lists the widget types that loadWidgetInfoList() appends; choosing one asks the launcher to
 * pin that widget for the record.
 */
public abstract class SWidgetPickerDlgBase extends SDialogBase {
    private int mRecordId;
    private String[] mImageUris;
    private ViewGroup mList;

    protected abstract void loadWidgetInfoList();

    protected String[] getImageUris() {
        return mImageUris;
    }

    /**
     * Adds a choice; a non-empty imageUri is shown instead of the demo image.
     */
    protected void appendWidgetInfo(int type, int nameRes, int demoImgRes, String imageUri) {
        // mList must already be set by setupViews, so appendWidgetInfo works only from
        // loadWidgetInfoList or later.
        View v = LayoutInflater.from(mList.getContext()).inflate(R.layout.slib_item_widget_info, mList, false);
        ImageView iv = v.findViewById(R.id.slib_wpi_iv);
        if (imageUri != null && !imageUri.isEmpty())
            SRecord.showImage(iv, imageUri, 8, 0);
        else
            iv.setImageResource(demoImgRes);
        ((TextView) v.findViewById(R.id.slib_wpi_tv)).setText(nameRes);
        v.setOnClickListener(view -> {
            if (!SWidgets.pin(view.getContext(), type, mRecordId, imageUri))
                Toast.makeText(view.getContext(), R.string.slib_pin_widget_unsupported, Toast.LENGTH_LONG).show();
            dismiss();
        });
        mList.addView(v);
    }

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_widget_picker;
    }

    @Override
    protected void setupViews(Dialog dlg) {
        // The container is looked up before loadWidgetInfoList runs because appendWidgetInfo
        // inflates rows into it.
        mList = dlg.findViewById(R.id.slib_wpd_lay_list);
        loadWidgetInfoList();
    }

    public static void showDialog(Class<? extends SWidgetPickerDlgBase> cls, SActivityBase host, int recordId, String[] uris) {
        showDialog(cls, host, dlg -> {
            SWidgetPickerDlgBase d = (SWidgetPickerDlgBase) dlg;
            d.mRecordId = recordId;
            d.mImageUris = uris;
        });
    }
}
