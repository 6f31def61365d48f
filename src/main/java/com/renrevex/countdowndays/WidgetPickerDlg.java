/*
 * Lists three widget kinds, ids 1 to 3: bar, block and picture. Only the picture kind gets a
 * preview image, taken from the first entry of the image list, which showDialog builds from the
 * record's single image URI.
 */
package com.renrevex.countdowndays;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.dialog.SWidgetPickerDlgBase;

public class WidgetPickerDlg extends SWidgetPickerDlgBase {
    private static final String TAG = "WidgetPickerDlg";
    private static final boolean DEBUG = false;

    @Override
    protected void loadWidgetInfoList() {
        appendWidgetInfo(1, R.string.widget_name_item_bar, R.drawable.img_wgt_demo_item_bar, null);
        appendWidgetInfo(2, R.string.widget_name_item_blk, R.drawable.img_wgt_demo_item_blk, null);
        // A null or empty array gives the picture widget a null image.
        final String[] imageUris = getImageUris();
        appendWidgetInfo(3, R.string.widget_name_item_pic, R.drawable.img_wgt_demo_item_pic,
                (imageUris != null && imageUris.length > 0) ? imageUris[0] : null);
    }

    public static void showDialog(SActivityBase host, final int recordId, final String imageUri) {
        showDialog(WidgetPickerDlg.class, host, recordId, new String[]{imageUri});
    }

    private static void log(final String msg) {
    }
}
