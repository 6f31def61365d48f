package com.velsadex.slib.list;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The record list of the widget bind dialog; the dialog sets its item layout and updater.
 */
public class SWidgetBindListView extends SListView {
    public SWidgetBindListView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public void setDefaultItemType(int layout, ItemUpdater updater) {
        addItemType(TYPE_DEFAULT, layout, updater);
    }
}
