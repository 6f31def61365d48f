/*
 * SListView subclass that draws Record cards in three layouts: unit (the default), big top card
 * and archived card, plus a tail filler whose height comes from setBottomHeight. Each item carries
 * an ItemData holding the record and an optional forced height. The static itemViewOnUpdate fills
 * in the title, date, days, note and selection marker for all three card layouts.
 */
package com.renrevex.countdowndays;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.list.SListView;

public class RecordListView extends SListView {
    private static final String TAG = "RecordListView";
    private static final boolean DEBUG = false;
    private static void log(String msg) {
    }

    /**
     * height 0 or less keeps the layout's own height; a positive value replaces it.
     */
    public static class ItemData {
        int height;
        Record rcd;

        ItemData(Record r, int h) {
            rcd = r;
            height = h;
        }
    }

    /**
     * Item types registered in init; MainActivity.makeCardItems chooses between them.
     */
    static final int ITEM_TYPE_BIG = 1;
    static final int ITEM_TYPE_ARCHIVED = 2;

    /**
     * Read only when the tail filler is bound; setting it does not redraw the view itself.
     */
    private int mBottomHeight;

    public RecordListView(Context context) {
        this(context, null);
    }

    public RecordListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecordListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        setDefaultItemType(R.layout.item_record_unit);
        setTailMarginItemType(R.layout.item_record_tail_margin);
        // The big card shows its days as PLACE_TOP_ITEM; unit and archived cards as PLACE_NORMAL_ITEM.
        addItemType(ITEM_TYPE_BIG, R.layout.item_record_big, this::bigItemViewOnUpdate);
        addItemType(ITEM_TYPE_ARCHIVED, R.layout.item_record_archived, this::itemViewOnUpdate);
    }

    @Override
    protected void itemViewOnUpdate(View view, Item item, String updateCmd) {
        // stvRefresh is false, so the text colours are left unchanged.
        itemViewOnUpdate(view, item, Record.PLACE_NORMAL_ITEM, false);
    }

    private void bigItemViewOnUpdate(View view, Item item, String updateCmd) {
        itemViewOnUpdate(view, item, Record.PLACE_TOP_ITEM, false);
    }

    /**
     * place picks how showDays draws the count. When stvRefresh is true, the title and date take
     * colorSelUnitText; when it is false, their colours are not touched.
     */
    static void itemViewOnUpdate(View view, Item item, int place, boolean stvRefresh) {
        log("itemViewOnUpdate");

        int extra = 0;
        Record rcd = null;
        ItemData data = getData(item);
        if (data != null) {
            rcd = data.rcd;
            extra = data.height;
        }
        // Without a view or a record nothing is bound, not even the height.
        if (view == null || rcd == null) return;

        View itemLay = view.findViewById(R.id.item_lay_item);
        // A height of 0 or less, such as a negative topHeight from a short list, leaves the layout
        // height as it is.
        if (itemLay != null && extra > 0) {
            ViewGroup.LayoutParams params = itemLay.getLayoutParams();
            params.height = extra;
            itemLay.setLayoutParams(params);
        }

        View selView = view.findViewById(R.id.item_v_sel);
        if (selView != null) {
            // The marker is shown only for a selected item.
            if (item != null && item.isSelected()) selView.setVisibility(View.VISIBLE);
            else selView.setVisibility(View.GONE);
        }

        int bgTextColor = Color.WHITE;
        if (stvRefresh) bgTextColor = ContextCompat.getColor(view.getContext(), R.color.colorSelUnitText);

        TextView tvTitle = view.findViewById(R.id.item_tv_title);
        tvTitle.setText(rcd.title);
        if (stvRefresh) tvTitle.setTextColor(bgTextColor);

        TextView tvDate = view.findViewById(R.id.item_tv_date);
        tvDate.setText(rcd.getDateString(true));
        if (stvRefresh) tvDate.setTextColor(bgTextColor);

        rcd.showDays(place, view.findViewById(R.id.item_tv_days1), view.findViewById(R.id.item_tv_days2), view.findViewById(R.id.item_tv_days3),
                view.findViewById(R.id.item_tv_u1), view.findViewById(R.id.item_tv_u2), view.findViewById(R.id.item_tv_unit),
                view.findViewById(R.id.item_lay_unit));

        TextView tvNote = view.findViewById(R.id.item_tv_note);
        // The note view may be missing from a layout, so it is null-checked, unlike the title and
        // date views.
        if (tvNote != null) tvNote.setText(rcd.something);
    }

    @Override
    protected void tailMarginItemViewOnUpdate(View view, Item item) {
        log("tailMarginItemViewOnUpdate");
        if (view == null) return;

        View itemLay = view.findViewById(R.id.item_lay_item);
        if (itemLay != null) {
            ViewGroup.LayoutParams params = itemLay.getLayoutParams();
            // A height of 0 collapses the filler.
            params.height = mBottomHeight;
            itemLay.setLayoutParams(params);
        }
    }

    void setBottomHeight(int height) {
        mBottomHeight = height;
    }

    /**
     * Returns null for a null item instead of throwing.
     */
    static ItemData getData(SListView.Item item) {
        if (item == null) return null;
        return item.getData(ItemData.class);
    }
}
